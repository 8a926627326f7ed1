/*
 * Defines a file-private phone-number pattern.
 */
package cn.solvelor.oraltrainer.sdk

/**
 * The whole string must be 1, then 3–9, then nine digits.
 */
private val PHONE_PATTERN = Regex("^1[3-9]\\d{9}$")
