package tech.jalvalor.core_sdk.core

/**
 * Function type of a callback that returns a [Boolean].
 */
public typealias BooleanLambda = () -> Boolean
