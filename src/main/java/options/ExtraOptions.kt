/*
 * Declares an empty options class with no members or state.
 */
package options

class ExtraOptions
