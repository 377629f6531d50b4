#!/usr/bin/env python3
"""Stand-in for DalbeVan's OTA translation server, which can't be reached here.

It does the server's work from files under its data folder:
  GET /api/sdk/translations/manifest
      the manifest of the project named by the X-OTA-Publish-Id header (404 for an unknown id),
      with an ETag made from the body; an If-None-Match equal to it gets 304.
  GET /api/sdk/translations/locales/<tag>?target_version=N[&version=B]
      409 unless N is the locale's current version; with B at least the oldest version kept,
      only the records new or changed since B; else the whole payload.
Data: <data>/<publish id>/project.json holds {"main_language": tag, "locales": {tag: name}};
<data>/<publish id>/<tag>/<version>.json holds that version's whole payload (a JSON array of
records). The newest file is the current version, the oldest the minimum_delta_base_version.
"""
import argparse
import hashlib
import json
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

MANIFEST_PATH = "/api/sdk/translations/manifest"
LOCALE_PREFIX = "/api/sdk/translations/locales/"
SAFE_NAME = re.compile(r"^[A-Za-z0-9][A-Za-z0-9._-]*$")


def load(path):
    with open(path, encoding="utf-8") as file:
        return json.load(file)


class Handler(BaseHTTPRequestHandler):
    data_dir = "."

    def do_GET(self):
        url = urlsplit(self.path)
        publish_id = self.headers.get("X-OTA-Publish-Id", "")
        project = os.path.join(self.data_dir, publish_id)
        if not SAFE_NAME.match(publish_id) or not os.path.isfile(os.path.join(project, "project.json")):
            self.send(404, {"error": "unknown publish id"})
        elif url.path == MANIFEST_PATH:
            self.manifest(project)
        elif url.path.startswith(LOCALE_PREFIX):
            self.locale(project, url.path[len(LOCALE_PREFIX):], parse_qs(url.query))
        else:
            self.send(404, {"error": "not found"})

    def versions(self, project, tag):
        """Version number -> payload file, for each <version>.json of a locale."""
        folder = os.path.join(project, tag)
        if not SAFE_NAME.match(tag) or not os.path.isdir(folder):
            return {}
        names = (os.path.splitext(name) for name in os.listdir(folder))
        return {int(stem): os.path.join(folder, stem + ext)
                for stem, ext in names if ext == ".json" and stem.isdigit() and int(stem) > 0}

    def manifest(self, project):
        info = load(os.path.join(project, "project.json"))
        locales = {}
        for tag, name in info["locales"].items():
            found = self.versions(project, tag)
            if found:
                locales[tag] = {
                    "name": name,
                    "url": "http://%s%s%s" % (self.headers.get("Host"), LOCALE_PREFIX, tag),
                    "version": max(found),
                    "minimum_delta_base_version": min(found),
                }
        body = json.dumps({"main_language": info["main_language"], "locales": locales}, sort_keys=True).encode()
        etag = '"%s"' % hashlib.sha256(body).hexdigest()
        if self.headers.get("If-None-Match") == etag:
            self.send(304, None, etag)
        else:
            self.send(200, body, etag)

    def locale(self, project, tag, query):
        found = self.versions(project, tag)
        if not found:
            return self.send(404, {"error": "unknown locale"})
        current = max(found)
        target = query.get("target_version", [""])[0]
        if target != str(current):
            return self.send(409, {"error": "target_version %s is not the current version %d" % (target, current)})
        records = load(found[current])
        base = query.get("version", [""])[0]
        if base.isdigit() and int(base) in found:
            before = {record["key"]: record for record in load(found[int(base)])}
            records = [record for record in records if before.get(record["key"]) != record]
        self.send(200, records)

    def send(self, status, body, etag=None):
        if body is not None and not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(status)
        if etag:
            self.send_header("ETag", etag)
        if body is not None:
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if body is not None:
            self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for DalbeVan's OTA translation server.")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"))
    args = parser.parse_args()
    Handler.data_dir = args.data
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print("OTA server stand-in: http://%s:%d%s" % (args.host, args.port, MANIFEST_PATH), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
