/*
 * Aggregates per-part failures; the message joins each failing parser's part with commas.
 */
package com.mivonia.utils.cron.exceptions

internal class WrongPartsExpression(innerExceptions: List<WrongPartExpression>) :
    Throwable("Parts ${innerExceptions.map { it.specificParser.part }.joinToString()} contain wrong expressions!")
