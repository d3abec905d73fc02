package app.range;

/**
 * The first part of the ranges facade, which RangesKt___RangesKt extends. Kotlin's own part of
 * this name is package-private in kotlin.ranges; no caller uses a member of it.
 */
class RangesKt__RangesKt {
}
