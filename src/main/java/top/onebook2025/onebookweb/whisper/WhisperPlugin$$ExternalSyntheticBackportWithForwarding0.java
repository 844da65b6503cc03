/*
 * Declares an empty, final class with no members in the whisper package.
 */
package top.onebook2025.onebookweb.whisper;

public final class WhisperPlugin$$ExternalSyntheticBackportWithForwarding0 {}
