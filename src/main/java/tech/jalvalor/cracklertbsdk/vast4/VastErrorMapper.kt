package tech.jalvalor.cracklertbsdk.vast4

/**
 * One branch a VastException subtype; any other subtype, and a cause that is null, keeps the
 * exception itself as the cause.
 */
fun VastException.toVastResponse(source: String): VastNode =
    when (this) {
        is VastMessageException      -> MalformedXml(source, message ?: "malformed xml", cause)
        is MissingRequiredFieldException -> MissingRequiredField(source, field, context)
        is EmptyAdmException         -> EmptyVastInput(source)
        is CauseWrappedException     -> UnexpectedParseError(source, cause ?: this)
        else                         -> UnexpectedParseError(source, this)
    }
