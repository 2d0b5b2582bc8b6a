/*
 * Supplies a character sequence on demand through its single method.
 */
package unnamed;

/**
 * 文本提供器接口，用于获取文本内容。
 */
public interface TextProvider {
    CharSequence getText();
}
