/*
 * Splits script text into position-tagged tokens for matching and offers a fixed stop-word lookup.
 * tokenize scans once from left to right and skips whitespace. It cuts Chinese runs into
 * three-character windows, keeps each letter/digit run whole and makes every other character its
 * own token, numbering the tokens in order as it goes.
 */
package com.evneza.train.asr

/**
 * 文稿 Token 化 & 停用词过滤。
 *
 * 支持中文（每 3 字一个 Token）和英文/数字（按连续字母数字分词）。
 * 产出的 Token 带有字符级位置信息。
 */
object ScriptTokenizer {

    /**
     * startChar is inclusive and endChar exclusive, both offsets into the original text.
     * globalIndex counts every token emitted, punctuation included, starting at 0.
     */
    data class Token(
        val text: String,
        val startChar: Int,
        val endChar: Int,
        val globalIndex: Int
    )

    private val stopWords = setOf(
        "的", "了", "是", "在", "我", "有", "和", "就", "不", "人",
        "都", "一", "一个", "这", "他", "也", "我们", "你", "会",
        "对", "这个", "能", "要", "然后", "就是", "那个", "嗯",
        "啊", "吧", "吗", "呢"
    )

    /**
     * Only exact matches count. A three-character window such as "我们今" is not a stop word even
     * though it contains "我们".
     */
    fun isStopWord(word: String): Boolean = word in stopWords

    /**
     * 将原始文稿拆成 Token 列表。
     * 中文: 每 3 个连续中文字符 = 1 Token，最后不足 3 个也成 Token
     * 英文/数字: 每个连续字母数字串一个 Token
     * 其他符号: 每个字符一个 Token
     */
    fun tokenize(text: String): List<Token> {
        val tokens = mutableListOf<Token>()
        var i = 0
        var index = 0

        while (i < text.length) {
            val ch = text[i]

            // 跳过空白
            if (ch.isWhitespace() || ch == '\n' || ch == '\r') {
                i++
                continue
            }

            // 中文块（可由日文假名/韩文字符起始，之后只延续中文字符）
            if (isCJK(ch)) {
                // The block is consumed whole before being cut. For example, a 7-character run at
                // offset 10 yields windows [10,13), [13,16) and [16,17).
                val start = i
                i++
                while (i < text.length && text[i].code in 0x4E00..0x9FFF) i++
                val block = text.substring(start, i)

                // 固定窗口: 每3个字一个token，最后不足3个也成token
                if (block.length <= 3) {
                    tokens.add(Token(block, start, i, index++))
                } else {
                    var pos = start
                    while (pos < i) {
                        val windowEnd = minOf(pos + 3, i)
                        val window = text.substring(pos, windowEnd)
                        tokens.add(Token(window, pos, windowEnd, index++))
                        pos = windowEnd
                    }
                }
                continue
            }

            // 英文/数字块
            if (ch.isLetterOrDigit()) {
                val start = i
                while (i < text.length && text[i].isLetterOrDigit()) i++
                val word = text.substring(start, i)
                tokens.add(Token(word, start, i, index++))
                continue
            }

            // 标点/符号各成一个 Token
            tokens.add(Token(ch.toString(), i, i + 1, index++))
            i++
        }

        return tokens
    }

    private fun isCJK(ch: Char): Boolean {
        // 中文、日文假名、韩文字符范围
        return ch.code in 0x4E00..0x9FFF ||
               ch.code in 0x3040..0x30FF ||
               ch.code in 0xAC00..0xD7AF
    }
}
