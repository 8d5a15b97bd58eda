/*
 * Declares a single empty class that has no members or behavior.
 */
package hydraulic.config

class WarnIncluderKt
