/*
 * Declares an empty public final class in the app package, with no members.
 */
package com.quatetix.pos;

public final class FileOps$$ExternalSyntheticBackport0 {
}
