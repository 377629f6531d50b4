/*
 * Turns a JSON array of translation records into runtime translation content plus a canonical
 * payload string, and merges a cached payload with an incoming one. Both entry points index
 * top-level records by key with parseRecords, then pass them to documentFromRecords. That function
 * walks the records in sorted key order, descends through nested translationKeys groups to key
 * nodes, and reserializes the records. Each key node's single locale value becomes plain or plural
 * content, with {{name}} placeholders rewritten as positional specifiers such as %1$s. Malformed
 * structure throws IllegalArgumentException through invalid, which the entry points log and turn
 * into null. An undeclared placeholder only drops or marks unavailable the affected content.
 */
package dalbevan.internal

import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state: each call builds its own maps and arrays and threads them through the
 * private helpers.
 */
internal object LocalePayloadJsonCodec {

    /**
     * Returns null on any Throwable, including malformed JSON raised by the JSONArray constructor
     * as well as the validation errors from invalid.
     */
    fun decode(
        rawJson: String,
        logger: SdkLogger,
    ): DecodedLocalePayload? = try {
        documentFromRecords(parseRecords(rawJson))
    } catch (error: Throwable) {
        logger.error("Failed to parse locale payload JSON.", error)
        null
    }

    /**
     * Merges by whole top-level record. Cached [a, b] plus incoming [b', c] yields a, b', c. A
     * record is replaced entirely, never field by field, and keys only present in the cache
     * survive.
     */
    fun merge(
        cachedPayload: String,
        incomingPayload: String,
        logger: SdkLogger,
    ): DecodedLocalePayload? = try {
        val records = parseRecords(cachedPayload).toMutableMap()
        // Incoming records are applied after the cached ones so they win on equal keys. A
        // duplicate key inside either single payload still throws in parseRecords.
        records.putAll(parseRecords(incomingPayload))
        documentFromRecords(records)
    } catch (error: Throwable) {
        logger.error("Failed to merge locale payload JSON.", error)
        null
    }

    /**
     * The input must be a JSON array of objects, each with a non-empty string key that is unique
     * among the top-level records; a numeric key fails the String cast.
     */
    private fun parseRecords(rawJson: String): MutableMap<String, JSONObject> {
        val array = JSONArray(rawJson)
        val records = linkedMapOf<String, JSONObject>()
        for (index in 0 until array.length()) {
            val record = array.optJSONObject(index)
                ?: invalid("Translation record at index $index must be an object.")
            val key = record.opt(KeyField) as? String
                ?: invalid("Translation record at index $index must include a string key.")
            if (key.isEmpty()) {
                invalid("Translation record at index $index has an empty key.")
            }
            // put returns the previous record for a repeated key, so a non-null result means the
            // key was already seen.
            if (records.put(key, record) != null) {
                invalid("Locale payload contains duplicate translation key \"$key\".")
            }
        }
        return records
    }

    /**
     * Sorting by key makes the output payload independent of input and merge order. Translations
     * are inserted in that sorted order, depth-first through nested groups.
     */
    private fun documentFromRecords(records: Map<String, JSONObject>): DecodedLocalePayload {
        val translations = linkedMapOf<String, LocalizedTranslation>()
        // Shared across all records, so a key node's key must be unique across the whole payload,
        // including nested nodes under different top-level groups.
        val seenTranslationKeys = mutableSetOf<String>()
        val canonicalRecords = JSONArray()

        for ((_, record) in records.toSortedMap()) {
            collectRuntimeTranslations(record, translations, seenTranslationKeys)
            // The record is stored unchanged, nested groups included, so the canonical payload
            // keeps everything that was read.
            canonicalRecords.put(record)
        }

        return DecodedLocalePayload(
            content = LocaleContent(translations),
            payload = canonicalRecords.toString(),
        )
    }

    /**
     * A node is a key node when its type is "key", or when it has no type and no translationKeys
     * field. Every other node is a group whose children are visited recursively.
     */
    private fun collectRuntimeTranslations(
        record: JSONObject,
        translations: MutableMap<String, LocalizedTranslation>,
        seenTranslationKeys: MutableSet<String>,
    ) {
        val type = record.optNullableString(NodeTypeField) { "Translation node type must be a string or null." }
        // has() is true even for "translationKeys": null, so such an untyped node is treated as an
        // empty group and returns at the null check below rather than as a key node.
        val isKeyNode = type == KeyNodeType || (type == null && !record.has(TranslationKeysField))
        if (isKeyNode) {
            val key = record.opt(KeyField) as? String
                ?: invalid("Translation key node must include a string key.")
            if (key.isEmpty()) {
                invalid("Translation key node has an empty key.")
            }
            // The key is recorded before parsing, so a key whose translation is dropped as null
            // still blocks a later duplicate.
            if (!seenTranslationKeys.add(key)) {
                invalid("Locale payload contains duplicate translation key \"$key\".")
            }
            parseLocalizedTranslation(key, record)?.let { translation ->
                translations[key] = translation
            }
            return
        }

        // Absent or JSON-null children make a group that contributes nothing.
        val rawChildren = record.opt(TranslationKeysField)
        if (rawChildren == null || rawChildren == JSONObject.NULL) {
            return
        }
        val children = rawChildren as? JSONArray
            ?: invalid("Translation node translationKeys must be an array or null.")
        for (childIndex in 0 until children.length()) {
            val child = children.optJSONObject(childIndex)
                ?: invalid("Nested translation node at index $childIndex must be an object.")
            collectRuntimeTranslations(child, translations, seenTranslationKeys)
        }
    }

    /**
     * values holds zero or one locale value. An empty array means no translation and returns null.
     * Placeholders come from the record, not the locale value, and are shared by the main content
     * and every variation.
     */
    private fun parseLocalizedTranslation(
        key: String,
        record: JSONObject,
    ): LocalizedTranslation? {
        val values = record.optJSONArray(ValuesField)
            ?: invalid("Translation \"$key\" must include a values array.")
        if (values.length() > 1) {
            invalid("Translation \"$key\" values array must contain at most one entry.")
        }
        if (values.length() == 0) {
            return null
        }
        val localeValue = values.optJSONObject(0)
            ?: invalid("Translation \"$key\" must include a locale value object.")
        // Parsed before any content so declaration errors throw even when the content would later
        // be dropped.
        val placeholders = parsePlaceholders(record)

        val main = parseMainContent(key, localeValue, placeholders)
        val variations = parseVariations(key, localeValue, placeholders)
        // Main content may be null while variations exist; the translation is dropped only when
        // both are missing.
        return if (main == null && variations.isEmpty()) null else LocalizedTranslation(main, variations)
    }

    /**
     * A non-null message takes precedence over value. Without a message, a string value is
     * required even when variations are present. Content is null when text refers to an undeclared
     * placeholder.
     */
    private fun parseMainContent(
        key: String,
        localeValue: JSONObject,
        placeholders: Map<String, PlaceholderDeclaration>,
    ): TranslationContent? {
        val message = localeValue.opt(MessageField)
        if (message != null && message != JSONObject.NULL) {
            val messageObject = message as? JSONObject
                ?: invalid("Translation \"$key\" message must be an object.")
            return parseMessage(key, messageObject, placeholders)
        }
        val value = localeValue.opt(ValueField) as? String
            ?: invalid("Translation \"$key\" must include a string value.")
        return compileText(key, value, placeholders)?.let { PlainTranslationContent(it) }
    }

    /**
     * Each variation needs a unique slug and exactly one of value or message. A variation whose
     * content comes out null is kept as UnavailableTranslationContent, so its slug still appears
     * in the map.
     */
    private fun parseVariations(
        key: String,
        localeValue: JSONObject,
        placeholders: Map<String, PlaceholderDeclaration>,
    ): Map<String, TranslationContent> {
        val rawVariations = localeValue.opt(VariationsField)
        if (rawVariations == null || rawVariations == JSONObject.NULL) {
            return emptyMap()
        }
        val variationArray = rawVariations as? JSONArray
            ?: invalid("Translation \"$key\" variations must be an array or null.")
        val variations = linkedMapOf<String, TranslationContent>()
        val seenSlugs = mutableSetOf<String>()
        for (index in 0 until variationArray.length()) {
            val variation = variationArray.optJSONObject(index)
                ?: invalid("Translation \"$key\" variation at index $index must be an object.")
            rejectUnknownRenderingFields(
                variation,
                setOf(VariationField, ValueField, MessageField),
                "Translation \"$key\" variation at index $index",
            )
            val slug = variation.opt(VariationField) as? String
                ?: invalid("Translation \"$key\" variation at index $index must include a slug.")
            // A slug must start with a lowercase letter and continue with lowercase letters,
            // digits, _ or -. "dark-mode" passes and "Dark" fails. The pattern only admits ASCII,
            // so the 64-byte limit is 64 characters.
            if (!VariationSlugPattern.matches(slug) || slug.toByteArray(Charsets.UTF_8).size > MaxVariationSlugBytes) {
                invalid("Translation \"$key\" variation has invalid slug \"$slug\".")
            }
            if (!seenSlugs.add(slug)) {
                invalid("Translation \"$key\" contains duplicate variation \"$slug\".")
            }

            // isNull is true for an absent field or JSON null, so "value": null counts as having
            // no value.
            val hasValue = variation.has(ValueField) && !variation.isNull(ValueField)
            val hasMessage = variation.has(MessageField) && !variation.isNull(MessageField)
            if (hasValue == hasMessage) {
                invalid("Translation \"$key\" variation \"$slug\" must contain exactly one of value or message.")
            }

            val content = if (hasMessage) {
                parseMessage(
                    key = key,
                    message = variation.optJSONObject(MessageField)
                        ?: invalid("Translation \"$key\" variation \"$slug\" message must be an object."),
                    placeholders = placeholders,
                )
            } else {
                val rawValue = variation.opt(ValueField) as? String
                    ?: invalid("Translation \"$key\" variation \"$slug\" value must be a string.")
                compileText(key, rawValue, placeholders)?.let { PlainTranslationContent(it) }
            }
            variations[slug] = content ?: UnavailableTranslationContent
        }
        return variations
    }

    /**
     * Names must be non-empty and unique. Types are "string" or "int", case-insensitive. Orders
     * must be exactly 1..n. Orders {1, 3} for two placeholders fail because {1, 2} is expected. An
     * empty array passes, since both sets are empty.
     */
    private fun parsePlaceholders(record: JSONObject): Map<String, PlaceholderDeclaration> {
        val rawPlaceholders = record.opt(PlaceholdersField)
        if (rawPlaceholders == null || rawPlaceholders == JSONObject.NULL) {
            return emptyMap()
        }
        val placeholderArray = rawPlaceholders as? JSONArray
            ?: invalid("Translation placeholders must be an array or null.")
        val placeholders = linkedMapOf<String, PlaceholderDeclaration>()
        val orders = mutableSetOf<Int>()
        for (index in 0 until placeholderArray.length()) {
            val placeholder = placeholderArray.optJSONObject(index)
                ?: invalid("Placeholder at index $index must be an object.")
            val name = placeholder.opt(NameField) as? String
                ?: invalid("Placeholder at index $index must include a string name.")
            if (name.isEmpty()) {
                invalid("Placeholder at index $index has an empty name.")
            }
            // Only integral JSON numbers from 1 to Int.MAX_VALUE are accepted; 0, negatives and
            // fractional numbers are rejected.
            val order = placeholder.opt(OrderField).positiveInt()
                ?: invalid("Placeholder \"$name\" must include a positive integer order.")
            val typeName = placeholder.opt(PlaceholderTypeField)
                .let { it as? String ?: invalid("Placeholder \"$name\" must include a string type.") }
                .lowercase()
            val placeholderType = PlaceholderType.fromWireName(typeName)
                ?: invalid("Placeholder \"$name\" has unsupported type \"$typeName\".")
            if (placeholders.put(name, PlaceholderDeclaration(order = order, type = placeholderType)) != null) {
                invalid("Translation contains duplicate placeholder \"$name\".")
            }
            if (!orders.add(order)) {
                invalid("Translation contains duplicate placeholder order $order.")
            }
        }
        // Together with the uniqueness check, this requires the orders to be a permutation of 1
        // through the placeholder count.
        if (orders != (1..placeholders.size).toSet()) {
            invalid("Placeholder orders must be contiguous from 1 through ${placeholders.size}.")
        }
        return placeholders
    }

    /**
     * A message may hold only non-empty parts and at most one plural variant part. Without a
     * variant the compiled parts are joined into plain content. With a variant, the parts before
     * and after it become a prefix and suffix around every plural form.
     */
    private fun parseMessage(
        key: String,
        message: JSONObject,
        placeholders: Map<String, PlaceholderDeclaration>,
    ): TranslationContent? {
        rejectUnknownRenderingFields(message, setOf(PartsField), "Translation \"$key\" message")
        val parts = message.optJSONArray(PartsField)
            ?: invalid("Translation \"$key\" message must include a parts array.")
        if (parts.length() == 0) {
            invalid("Translation \"$key\" message must include at least one part.")
        }

        // This pass also validates the shape of every part before any compilation, including parts
        // outside the variant's prefix and suffix ranges.
        val variantIndexes = (0 until parts.length()).filter { index ->
            val part = parts.optJSONObject(index)
                ?: invalid("Translation \"$key\" message part at index $index must be an object.")
            messagePartKind(key, part, "message part at index $index") == VariantField
        }
        if (variantIndexes.size > 1) {
            invalid("Translation \"$key\" message supports at most one plural variant.")
        }
        if (variantIndexes.isEmpty()) {
            return compileMessageParts(key, parts, placeholders, context = "message")
                ?.let { PlainTranslationContent(it) }
        }

        val variantIndex = variantIndexes.single()
        val prefix = compileMessageParts(
            key = key,
            parts = parts,
            placeholders = placeholders,
            context = "message prefix",
            endIndex = variantIndex,
        )
        // If the variant is the last part the suffix range is empty and compiles to "". Likewise
        // the prefix is "" when the variant comes first.
        val suffix = compileMessageParts(
            key = key,
            parts = parts,
            placeholders = placeholders,
            context = "message suffix",
            startIndex = variantIndex + 1,
        )
        // getJSONObject cannot fail here because the filter above already confirmed this part is
        // an object.
        val variant = parts.getJSONObject(variantIndex).optJSONObject(VariantField)
            ?: invalid("Translation \"$key\" message variant must be an object.")
        // The variant is parsed even when the prefix or suffix is already null, so its validation
        // errors are still raised.
        val plural = parsePluralVariant(key, variant, placeholders)
        // A placeholder mismatch anywhere in the message drops the whole message. Example: parts
        // "You have ", a variant with one:"1 item" and other:"{{n}} items", then "." with n as int
        // order 1 give "You have 1 item." and "You have %1$d items.".
        if (prefix == null || suffix == null || plural == null) {
            return null
        }
        // Surround every plural form with the text compiled before and after the variant part.
        return plural.copy(
            forms = plural.forms.mapValues { (_, formPattern) ->
                prefix + formPattern + suffix
            },
        )
    }

    /**
     * kind is optional but must be "plural" when present. The offset defaults to 0. Selectors must
     * be unique and include "other". Any form with an undeclared placeholder nulls the whole
     * result, while later forms are still validated.
     */
    private fun parsePluralVariant(
        key: String,
        variant: JSONObject,
        placeholders: Map<String, PlaceholderDeclaration>,
    ): PluralTranslationContent? {
        rejectUnknownRenderingFields(
            variant,
            setOf(VariableField, OffsetField, FormsField, KindField),
            "Plural \"$key\" variant",
        )
        val kind = variant.opt(KindField)
        if (kind != null && kind != JSONObject.NULL && kind != PluralKind) {
            invalid("Translation \"$key\" has unsupported message variant kind \"$kind\".")
        }

        val variable = variant.opt(VariableField) as? String
            ?: invalid("Plural \"$key\" variant must include a string variable.")
        if (variable.isEmpty()) {
            invalid("Plural \"$key\" variant variable cannot be empty.")
        }
        val offset = variant.opt(OffsetField)
            .let { rawOffset ->
                if (rawOffset == null || rawOffset == JSONObject.NULL) {
                    0L
                } else {
                    // Only integral values that fit in a Long are accepted; fractional and larger
                    // numbers are rejected.
                    rawOffset.int64() ?: invalid("Plural \"$key\" offset must be an integer representable as Int64.")
                }
            }
        val forms = variant.optJSONArray(FormsField)
            ?: invalid("Plural \"$key\" variant must include a forms array.")
        if (forms.length() == 0) {
            invalid("Plural \"$key\" variant must include at least one form.")
        }

        val formPatterns = linkedMapOf<PluralCategory, String>()
        val seenCategories = mutableSetOf<PluralCategory>()
        var hasPlaceholderMismatch = false
        for (index in 0 until forms.length()) {
            val form = forms.optJSONObject(index)
                ?: invalid("Plural \"$key\" form at index $index must be an object.")
            rejectUnknownRenderingFields(
                form,
                setOf(SelectorField, PartsField, OrderField),
                "Plural \"$key\" form at index $index",
            )
            val selector = form.opt(SelectorField) as? String
                ?: invalid("Plural \"$key\" form at index $index must include a selector.")
            val category = PluralCategory.fromSelector(selector)
                ?: invalid("Plural \"$key\" has unsupported selector \"$selector\".")
            if (!seenCategories.add(category)) {
                invalid("Plural \"$key\" contains duplicate selector \"${category.selector}\".")
            }
            // order is checked to be within 0..2^64−1 but is not otherwise read; formPatterns
            // keeps the forms in array order.
            if (
                form.has(OrderField) &&
                !form.isNull(OrderField) &&
                !form.opt(OrderField).isStrictUnsignedLong()
            ) {
                invalid("Plural \"$key\" form \"${category.selector}\" order must be an unsigned integer.")
            }
            val parts = form.optJSONArray(PartsField)
                ?: invalid("Plural \"$key\" form \"${category.selector}\" must include parts.")
            if (parts.length() == 0) {
                invalid("Plural \"$key\" form \"${category.selector}\" must include at least one part.")
            }
            val formPattern = compileMessageParts(
                key = key,
                parts = parts,
                placeholders = placeholders,
                context = "plural form \"${category.selector}\"",
            )
            // The mismatch is recorded instead of returning early so the remaining forms, and the
            // required other form, are still validated.
            if (formPattern == null) {
                hasPlaceholderMismatch = true
            } else {
                formPatterns[category] = formPattern
            }
        }
        if (PluralCategory.Other !in seenCategories) {
            invalid("Plural \"$key\" must include an other form.")
        }
        return PluralTranslationContent(forms = formPatterns, offset = offset).takeUnless { hasPlaceholderMismatch }
    }

    /**
     * Compiles parts in the half-open range [startIndex, endIndex). An empty range yields "". A
     * variant part reaching this function is always nested, because parseMessage excludes the
     * single top-level variant from the ranges it passes in.
     */
    private fun compileMessageParts(
        key: String,
        parts: JSONArray,
        placeholders: Map<String, PlaceholderDeclaration>,
        context: String,
        startIndex: Int = 0,
        endIndex: Int = parts.length(),
    ): String? {
        val builder = StringBuilder()
        var hasPlaceholderMismatch = false
        for (index in startIndex until endIndex) {
            val part = parts.optJSONObject(index)
                ?: invalid("Translation \"$key\" $context part at index $index must be an object.")
            when (messagePartKind(key, part, "$context part at index $index")) {
                TextField -> {
                    val text = part.opt(TextField) as? String
                        ?: invalid("Translation \"$key\" $context text part must be a string.")
                    if (text.isEmpty()) {
                        invalid("Translation \"$key\" $context text part cannot be empty.")
                    }
                    val compiled = compileText(key, text, placeholders)
                    if (compiled == null) {
                        // Compilation continues after a mismatch so later parts are still
                        // validated; the null result is decided only at the end.
                        hasPlaceholderMismatch = true
                    } else {
                        builder.append(compiled)
                    }
                }
                ArgField -> {
                    val argument = part.optJSONObject(ArgField)
                        ?: invalid("Translation \"$key\" $context argument part must be an object.")
                    val compiled = compileArgument(key, argument, placeholders, context)
                    if (compiled == null) {
                        hasPlaceholderMismatch = true
                    } else {
                        builder.append(compiled)
                    }
                }
                VariantField -> invalid("Translation \"$key\" contains a nested message variant.")
            }
        }
        return builder.toString().takeUnless { hasPlaceholderMismatch }
    }

    /**
     * A part must have exactly one field, which must be text, arg or variant.
     * {"text":"a","arg":{}} and {} both throw.
     */
    private fun messagePartKind(key: String, part: JSONObject, context: String): String {
        val fields = part.keys().asSequence().toList()
        if (fields.size != 1 || fields.single() !in MessagePartFields) {
            invalid("Translation \"$key\" $context must contain exactly one of $TextField, $ArgField, or $VariantField.")
        }
        return fields.single()
    }

    /**
     * kind and style must be strings when present but do not affect the output. A declared name
     * compiles to a positional specifier, e.g. order 2 of type int gives "%2$d". An undeclared
     * name returns null.
     */
    private fun compileArgument(
        key: String,
        argument: JSONObject,
        placeholders: Map<String, PlaceholderDeclaration>,
        context: String,
    ): String? {
        rejectUnknownRenderingFields(
            argument,
            setOf(NameField, KindField, StyleField),
            "Translation \"$key\" $context argument",
        )
        val name = argument.opt(NameField) as? String
            ?: invalid("Translation \"$key\" $context argument must include a string name.")
        if (name.isEmpty()) {
            invalid("Translation \"$key\" $context argument name cannot be empty.")
        }
        for (field in listOf(KindField, StyleField)) {
            val value = argument.opt(field)
            if (value != null && value != JSONObject.NULL && value !is String) {
                invalid("Translation \"$key\" $context argument $field must be a string.")
            }
        }
        return placeholders[name]?.let { placeholder ->
            "%${placeholder.order}$${placeholder.type.formatConversion}"
        }
    }

    // Turns "{{name}}" placeholders into positional format specifiers and escapes literal percent signs.
    private fun compileText(
        key: String,
        rawText: String,
        placeholders: Map<String, PlaceholderDeclaration>,
    ): String? {
        // After well-formed placeholders are removed, any remaining "{{" or "}}" throws. Both
        // "{{a}" and "{{}}" are rejected, since a name needs at least one non-brace character.
        val matches = PlaceholderPattern.findAll(rawText).toList()
        val scrubbedText = PlaceholderPattern.replace(rawText, "")
        if (OpenPlaceholder in scrubbedText || ClosePlaceholder in scrubbedText) {
            invalid("Translation \"$key\" contains unsupported double-brace text.")
        }
        // Text without placeholders only needs percent escaping, e.g. "50%" becomes "50%%".
        if (matches.isEmpty()) {
            return rawText.escapePercents()
        }
        // Names are looked up exactly as written between the braces, so "{{ n }}" looks up " n ".
        if (matches.any { it.groupValues[1] !in placeholders }) {
            return null
        }

        // Copies the literal gaps between matches, escaped, and emits a specifier for each match.
        // "Hi {{name}}, 5%" with name as string order 1 becomes "Hi %1$s, 5%%".
        val builder = StringBuilder()
        var cursor = 0
        for (match in matches) {
            builder.append(rawText.substring(cursor, match.range.first).escapePercents())
            // Cannot fail: the check above returned null if any matched name was undeclared.
            val placeholder = checkNotNull(placeholders[match.groupValues[1]])
            builder.append('%')
                .append(placeholder.order)
                .append('$')
                .append(placeholder.type.formatConversion)
            // Match ranges are inclusive, so the next literal text starts one past the closing
            // brace.
            cursor = match.range.last + 1
        }
        builder.append(rawText.substring(cursor).escapePercents())
        return builder.toString()
    }

    /**
     * Doubled percent signs print as a single literal % under Java format strings, so they cannot
     * be mistaken for specifiers.
     */
    private fun String.escapePercents(): String = replace("%", "%%")

    /**
     * Absent or JSON null yields null and a non-string value throws. The message lambda only runs
     * on failure.
     */
    private fun JSONObject.optNullableString(
        field: String,
        invalidMessage: () -> String,
    ): String? {
        val rawValue = opt(field)
        if (rawValue == null || rawValue == JSONObject.NULL) {
            return null
        }
        return rawValue as? String ?: invalid(invalidMessage())
    }

    /**
     * Applied to variations, messages, plural variants, plural forms and arguments. Records,
     * locale values and placeholders are not checked this way. The error lists every unknown
     * field, not just the first.
     */
    private fun rejectUnknownRenderingFields(
        value: JSONObject,
        allowedFields: Set<String>,
        context: String,
    ) {
        val unknownFields = value.keys().asSequence().filterNot { it in allowedFields }.toList()
        if (unknownFields.isNotEmpty()) {
            invalid("$context contains unsupported rendering fields: ${unknownFields.joinToString()}.")
        }
    }

    /**
     * Example: 5 gives 5, while 0 and 2147483648L give null.
     */
    private fun Any?.positiveInt(): Int? = int64()?.takeIf { it in 1L..Int.MAX_VALUE.toLong() }?.toInt()

    /**
     * Only boxed integral types convert; Double, BigInteger, BigDecimal and String yield null.
     */
    private fun Any?.int64(): Long? = when (this) {
        is Byte -> toLong()
        is Short -> toLong()
        is Int -> toLong()
        is Long -> this
        else -> null
    }

    /**
     * Unlike int64, this also accepts BigInteger, so values above Long.MAX_VALUE up to 2^64−1 pass
     * while negatives fail.
     */
    private fun Any?.isStrictUnsignedLong(): Boolean {
        val value = when (this) {
            is Byte -> BigInteger.valueOf(toLong())
            is Short -> BigInteger.valueOf(toLong())
            is Int -> BigInteger.valueOf(toLong())
            is Long -> BigInteger.valueOf(this)
            is BigInteger -> this
            else -> return false
        }
        return value >= BigInteger.ZERO && value <= MaxUnsignedLong
    }

    /**
     * Returning Nothing lets this follow ?: and serve as a when branch without a dummy value.
     */
    private fun invalid(message: String): Nothing = throw IllegalArgumentException(message)

    /**
     * order is the 1-based argument position written into the generated specifier, and type
     * supplies its conversion letter.
     */
    private data class PlaceholderDeclaration(
        val order: Int,
        val type: PlaceholderType,
    )

    /**
     * wireName is matched against the lowercased JSON type. formatConversion is the letter emitted
     * after "%n$".
     */
    private enum class PlaceholderType(
        val wireName: String,
        val formatConversion: Char,
    ) {
        StringValue("string", 's'),
        IntegerValue("int", 'd');

        companion object {
            /**
             * Exact match against the already lowercased name; null makes the caller reject the
             * placeholder.
             */
            fun fromWireName(wireName: String): PlaceholderType? = entries.firstOrNull { it.wireName == wireName }
        }
    }

    /**
     * 2^64−1, the largest unsigned 64-bit value, used as the upper bound for plural form order.
     */
    private val MaxUnsignedLong: BigInteger = BigInteger("18446744073709551615")
    /**
     * Read from translation nodes, whereas PlaceholderTypeField holds the same string but is read
     * from placeholder objects.
     */
    private const val NodeTypeField: String = "type"
    private const val KeyField: String = "key"
    /**
     * Same text as KeyField, but compared against a node's type value rather than used as a field
     * name.
     */
    private const val KeyNodeType: String = "key"
    private const val TranslationKeysField: String = "translationKeys"
    private const val ValuesField: String = "values"
    private const val ValueField: String = "value"
    private const val MessageField: String = "message"
    private const val VariationsField: String = "variations"
    private const val VariationField: String = "variation"
    private const val PlaceholdersField: String = "placeholders"
    private const val NameField: String = "name"
    private const val OrderField: String = "order"
    private const val PlaceholderTypeField: String = "type"
    private const val PartsField: String = "parts"
    private const val TextField: String = "text"
    private const val ArgField: String = "arg"
    private const val VariantField: String = "variant"
    private const val VariableField: String = "variable"
    private const val KindField: String = "kind"
    private const val StyleField: String = "style"
    private const val OffsetField: String = "offset"
    private const val FormsField: String = "forms"
    private const val SelectorField: String = "selector"
    private const val PluralKind: String = "plural"
    /**
     * Upper bound on a variation slug's UTF-8 length.
     */
    private const val MaxVariationSlugBytes: Int = 64
    /**
     * The only field names a message part may carry; messagePartKind requires exactly one of them.
     */
    private val MessagePartFields: Set<String> = setOf(TextField, ArgField, VariantField)
    private val VariationSlugPattern: Regex = Regex("^[a-z][a-z0-9_-]*$")
    /**
     * Captures in group 1 a name of one or more characters other than braces, between double
     * braces.
     */
    private val PlaceholderPattern: Regex = Regex("\\{\\{([^{}]+)\\}\\}")
    private const val OpenPlaceholder: String = "{{"
    private const val ClosePlaceholder: String = "}}"
}
