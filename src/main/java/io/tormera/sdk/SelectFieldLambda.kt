/*
 * Function object returning an advertising's id as a nullable Any.
 */
package io.tormera.sdk

internal object SelectFieldLambda : (Advertising) -> Any? {
    override fun invoke(s: Advertising): Any? {
        return s.id
    }
}
