package tech.jalvalor.cracklertbsdk.vast4

/**
 * Exception thrown when required field is missing
 */
class MissingRequiredFieldException(val field: String, val context: String) :
    VastException("Required field '$field' missing inside <$context>")
