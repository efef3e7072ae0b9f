package tech.jalvalor.cracklertbsdk.vast4

/** What went wrong on one wrapper of a chain that was otherwise followed. */
abstract class VastWarning
