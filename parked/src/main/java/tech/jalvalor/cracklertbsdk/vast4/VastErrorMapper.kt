package tech.jalvalor.cracklertbsdk.vast4

/**
 * Exhaustive when, so a new VastException subtype must get a branch here; when the cause is null,
 * the exception itself is kept.
 */
fun VastException.toVastResponse(source: String): VastNode =
    when (this) {
        is VastMessageException      -> MalformedXml(source, message ?: "malformed xml", cause)
        is MissingRequiredFieldException -> MissingRequiredField(source, field, context)
        is EmptyAdmException         -> EmptyVastInput(source)
        is CauseWrappedException     -> UnexpectedParseError(source, cause ?: this)
    }
