/*
 * Holds fixed Chinese word tables for several jobs: spotting filler and hedging, swapping vague
 * words for sharper ones, and tagging emotion words with a category, intensity and polarity. Other
 * tables grade degree adverbs and offer vivid phrases and direct rewrites of hedged sentences.
 * Everything is built once as read-only maps and plain arrays, and there are no methods, so
 * callers do all matching themselves. The tables link through shared words: each replacement
 * listed for 开心, 难过, 害怕, 生气, 不舒服, 喜欢 and 讨厌 in VAGUE_TO_PRECISE is also a key in EMOTION_WORDS, so
 * a caller can score a suggested word right after choosing it.
 */
package com.evneza.train.lexicon

/**
 * As a Kotlin object, its tables are created on first access and shared by every caller, and
 * nothing here resets or reloads them. Lookups are by exact string, so a sentence that differs by
 * one character from a HEDGE_TO_DIRECT key finds nothing. With mapOf, a repeated key keeps only
 * its last pair, so adding a word that already exists replaces the earlier entry without warning.
 * Some vague keys are themselves emotion words: 开心 scores intensity 5, while its listed
 * replacements score 6 to 8, for example 欣喜 at 8 and 满足 at 6.
 */
object EmotionLexicon {

    /**
     * Describes one entry of EMOTION_WORDS, and as a data class it compares and hashes by all four
     * fields, so two words with the same values are equal. Polarity is stored on its own rather
     * than derived from category: within 惊, code PC carries neutral and PD carries positive, so 震惊
     * is neutral at 8 while 震撼 is positive at 8. In the table, every code beginning with N is
     * negative, and intensity runs from 4 (平静) to 9 (狂喜, 崩溃 and others). All values are plain
     * strings, so callers must match them exactly.
     */
    data class EmotionInfo(
        val category: String,    // 喜/怒/哀/惧/恶/惊
        val subcategory: String, // e.g. PA, NA, ND
        val intensity: Int,      // higher means stronger
        val polarity: String     // positive/negative/neutral
    )

    // ── 无意义填充词库 ──
    val FILLER_WORDS = arrayOf(
        "嗯","啊","呃","额","那个","就是","然后","这个","对吧","是吧",
        "你知道","怎么说呢","反正","基本上","总之","所以说","就是说","其实吧",
        "说实话","对对对","是是是","emmm","啧","哎","唔"
    )

    // ── 模糊修饰词库（检测犹豫/不确定） ──
    val HEDGE_WORDS = arrayOf(
        "可能","也许","大概","应该","我觉得","好像","似乎","或许","不一定",
        "差不多","算是","某种程度上","一般来说","感觉","可能吧",
        "我不确定","大概率","不排除","也有可能"
    )

    // ── 模糊→精准 映射表 ──
    val VAGUE_TO_PRECISE = mapOf(
        "开心" to arrayOf("欣喜","雀跃","兴奋","欣慰","畅快","满足"),
        "难过" to arrayOf("心酸","失落","委屈","心疼","沮丧","低落"),
        "害怕" to arrayOf("恐惧","焦虑","不安","慌张","胆怯","忐忑"),
        "生气" to arrayOf("愤怒","恼火","窝火","气愤","不满","暴躁"),
        "不舒服" to arrayOf("压抑","烦躁","憋屈","窒息","煎熬","疲惫"),
        "很好" to arrayOf("出色","精彩","优秀","惊艳","完美","理想"),
        "很多" to arrayOf("大量","海量","充裕","丰富","密集","可观"),
        "很快" to arrayOf("迅速","飞速","立刻","瞬间","即刻","火速"),
        "很大" to arrayOf("巨大","庞大","显著","惊人","可观","壮观"),
        "很小" to arrayOf("微小","细微","轻微","渺小","微不足道","些许"),
        "好看" to arrayOf("精致","优雅","绚丽","惊艳","别致","夺目"),
        "不好" to arrayOf("糟糕","恶劣","拙劣","不堪","惨淡","低劣"),
        "喜欢" to arrayOf("热爱","痴迷","着迷","钟爱","倾心","沉醉"),
        "讨厌" to arrayOf("厌恶","反感","排斥","憎恨","鄙视","嫌弃"),
        "觉得" to arrayOf("认为","判断","确信","推断","意识到","发现"),
        "想" to arrayOf("渴望","期待","向往","盼望","企图","打算"),
        "做" to arrayOf("执行","落实","推进","完成","实施","操作"),
        "看" to arrayOf("审视","观察","注视","打量","端详","凝视"),
        "说" to arrayOf("表达","阐述","强调","指出","坦言","声明"),
        "想想" to arrayOf("反思","回顾","审视","复盘","琢磨","斟酌"),
        "重要" to arrayOf("关键","核心","致命","决定性","举足轻重","不可或缺"),
        "有意思" to arrayOf("引人入胜","耐人寻味","妙趣横生","发人深省","别有洞天","精彩绝伦"),
        "东西" to arrayOf("物件","成果","作品","产出","素材","材料"),
        "问题" to arrayOf("症结","隐患","漏洞","困境","瓶颈","矛盾"),
        "方面" to arrayOf("维度","层面","角度","环节","领域","板块")
    )

    // ── 情感词汇库 ──
    val EMOTION_WORDS = mapOf(
        // ── 喜 (Joy) ──
        "快乐" to EmotionInfo("喜","PA",7,"positive"),
        "欢喜" to EmotionInfo("喜","PA",7,"positive"),
        "欣喜" to EmotionInfo("喜","PA",8,"positive"),
        "雀跃" to EmotionInfo("喜","PA",8,"positive"),
        "狂喜" to EmotionInfo("喜","PA",9,"positive"),
        "兴奋" to EmotionInfo("喜","PA",8,"positive"),
        "愉悦" to EmotionInfo("喜","PA",6,"positive"),
        "满足" to EmotionInfo("喜","PA",6,"positive"),
        "欣慰" to EmotionInfo("喜","PA",6,"positive"),
        "畅快" to EmotionInfo("喜","PA",7,"positive"),
        "舒畅" to EmotionInfo("喜","PA",6,"positive"),
        "惬意" to EmotionInfo("喜","PA",6,"positive"),
        "痛快" to EmotionInfo("喜","PA",7,"positive"),
        "陶醉" to EmotionInfo("喜","PA",7,"positive"),
        "沉醉" to EmotionInfo("喜","PA",7,"positive"),
        "开心" to EmotionInfo("喜","PA",5,"positive"),
        "高兴" to EmotionInfo("喜","PA",5,"positive"),
        "幸福" to EmotionInfo("喜","PA",8,"positive"),
        "喜悦" to EmotionInfo("喜","PA",7,"positive"),
        "热爱" to EmotionInfo("喜","PE",8,"positive"),
        "痴迷" to EmotionInfo("喜","PE",9,"positive"),
        "着迷" to EmotionInfo("喜","PE",7,"positive"),
        "钟爱" to EmotionInfo("喜","PE",8,"positive"),
        "倾心" to EmotionInfo("喜","PE",7,"positive"),
        "喜爱" to EmotionInfo("喜","PE",6,"positive"),
        "欣赏" to EmotionInfo("喜","PE",6,"positive"),
        "仰慕" to EmotionInfo("喜","PE",7,"positive"),
        "敬佩" to EmotionInfo("喜","PE",7,"positive"),
        "崇拜" to EmotionInfo("喜","PE",8,"positive"),
        "感激" to EmotionInfo("喜","PE",7,"positive"),
        "感恩" to EmotionInfo("喜","PE",7,"positive"),
        "珍惜" to EmotionInfo("喜","PE",6,"positive"),
        // ── 怒 (Anger) ──
        "愤怒" to EmotionInfo("怒","NA",8,"negative"),
        "恼火" to EmotionInfo("怒","NA",7,"negative"),
        "窝火" to EmotionInfo("怒","NA",7,"negative"),
        "暴怒" to EmotionInfo("怒","NA",9,"negative"),
        "气愤" to EmotionInfo("怒","NA",7,"negative"),
        "恼怒" to EmotionInfo("怒","NA",7,"negative"),
        "愤恨" to EmotionInfo("怒","NA",8,"negative"),
        "怒火" to EmotionInfo("怒","NA",8,"negative"),
        "发飙" to EmotionInfo("怒","NA",8,"negative"),
        "暴躁" to EmotionInfo("怒","NA",7,"negative"),
        "烦躁" to EmotionInfo("怒","NA",6,"negative"),
        "不满" to EmotionInfo("怒","NA",5,"negative"),
        "不爽" to EmotionInfo("怒","NA",5,"negative"),
        "生气" to EmotionInfo("怒","NA",5,"negative"),
        // ── 哀 (Sadness) ──
        "悲伤" to EmotionInfo("哀","ND",7,"negative"),
        "悲痛" to EmotionInfo("哀","ND",8,"negative"),
        "伤心" to EmotionInfo("哀","ND",6,"negative"),
        "心酸" to EmotionInfo("哀","ND",7,"negative"),
        "心疼" to EmotionInfo("哀","ND",7,"negative"),
        "失落" to EmotionInfo("哀","ND",6,"negative"),
        "委屈" to EmotionInfo("哀","ND",6,"negative"),
        "沮丧" to EmotionInfo("哀","ND",6,"negative"),
        "低落" to EmotionInfo("哀","ND",5,"negative"),
        "凄凉" to EmotionInfo("哀","ND",7,"negative"),
        "哀伤" to EmotionInfo("哀","ND",7,"negative"),
        "哀痛" to EmotionInfo("哀","ND",8,"negative"),
        "悲凉" to EmotionInfo("哀","ND",7,"negative"),
        "难过" to EmotionInfo("哀","ND",5,"negative"),
        "失望" to EmotionInfo("哀","NE",6,"negative"),
        "绝望" to EmotionInfo("哀","NE",9,"negative"),
        "心灰意冷" to EmotionInfo("哀","NE",8,"negative"),
        "灰心" to EmotionInfo("哀","NE",6,"negative"),
        "丧气" to EmotionInfo("哀","NE",6,"negative"),
        "消沉" to EmotionInfo("哀","NE",6,"negative"),
        "颓废" to EmotionInfo("哀","NE",7,"negative"),
        "孤独" to EmotionInfo("哀","NF",7,"negative"),
        "寂寞" to EmotionInfo("哀","NF",6,"negative"),
        "空虚" to EmotionInfo("哀","NF",6,"negative"),
        "落寞" to EmotionInfo("哀","NF",7,"negative"),
        "孤寂" to EmotionInfo("哀","NF",7,"negative"),
        "想念" to EmotionInfo("哀","NG",6,"negative"),
        "思念" to EmotionInfo("哀","NG",7,"negative"),
        "怀念" to EmotionInfo("哀","NG",6,"negative"),
        "眷恋" to EmotionInfo("哀","NG",7,"negative"),
        "留恋" to EmotionInfo("哀","NG",6,"negative"),
        "惭愧" to EmotionInfo("哀","NH",6,"negative"),
        "愧疚" to EmotionInfo("哀","NH",7,"negative"),
        "内疚" to EmotionInfo("哀","NH",7,"negative"),
        "自责" to EmotionInfo("哀","NH",7,"negative"),
        "羞耻" to EmotionInfo("哀","NH",7,"negative"),
        "尴尬" to EmotionInfo("哀","NH",5,"negative"),
        // ── 惧 (Fear) ──
        "恐惧" to EmotionInfo("惧","NI",8,"negative"),
        "害怕" to EmotionInfo("惧","NI",5,"negative"),
        "恐慌" to EmotionInfo("惧","NI",8,"negative"),
        "惊恐" to EmotionInfo("惧","NI",8,"negative"),
        "胆怯" to EmotionInfo("惧","NI",5,"negative"),
        "畏惧" to EmotionInfo("惧","NI",7,"negative"),
        "惶恐" to EmotionInfo("惧","NI",7,"negative"),
        "慌张" to EmotionInfo("惧","NI",6,"negative"),
        "心慌" to EmotionInfo("惧","NI",6,"negative"),
        "忐忑" to EmotionInfo("惧","NI",6,"negative"),
        "焦虑" to EmotionInfo("惧","NJ",7,"negative"),
        "焦躁" to EmotionInfo("惧","NJ",7,"negative"),
        "紧张" to EmotionInfo("惧","NJ",6,"negative"),
        "不安" to EmotionInfo("惧","NJ",6,"negative"),
        "担忧" to EmotionInfo("惧","NJ",6,"negative"),
        "忧虑" to EmotionInfo("惧","NJ",6,"negative"),
        "惴惴不安" to EmotionInfo("惧","NJ",7,"negative"),
        // ── 恶 (Disgust) ──
        "厌恶" to EmotionInfo("恶","NK",7,"negative"),
        "反感" to EmotionInfo("恶","NK",6,"negative"),
        "排斥" to EmotionInfo("恶","NK",6,"negative"),
        "嫌弃" to EmotionInfo("恶","NK",6,"negative"),
        "鄙视" to EmotionInfo("恶","NK",7,"negative"),
        "轻蔑" to EmotionInfo("恶","NK",7,"negative"),
        "憎恨" to EmotionInfo("恶","NK",8,"negative"),
        "讨厌" to EmotionInfo("恶","NK",5,"negative"),
        "恶心" to EmotionInfo("恶","NK",7,"negative"),
        "嫉妒" to EmotionInfo("恶","NL",6,"negative"),
        "眼红" to EmotionInfo("恶","NL",5,"negative"),
        "妒忌" to EmotionInfo("恶","NL",6,"negative"),
        // ── 惊 (Surprise) ──
        "惊讶" to EmotionInfo("惊","PC",6,"neutral"),
        "震惊" to EmotionInfo("惊","PC",8,"neutral"),
        "吃惊" to EmotionInfo("惊","PC",6,"neutral"),
        "诧异" to EmotionInfo("惊","PC",6,"neutral"),
        "愕然" to EmotionInfo("惊","PC",7,"neutral"),
        "目瞪口呆" to EmotionInfo("惊","PC",8,"neutral"),
        "感动" to EmotionInfo("惊","PD",7,"positive"),
        "触动" to EmotionInfo("惊","PD",6,"positive"),
        "震撼" to EmotionInfo("惊","PD",8,"positive"),
        "动容" to EmotionInfo("惊","PD",7,"positive"),
        // ── more common emotions ──
        "压抑" to EmotionInfo("哀","ND",7,"negative"),
        "憋屈" to EmotionInfo("哀","ND",7,"negative"),
        "窒息" to EmotionInfo("哀","ND",8,"negative"),
        "煎熬" to EmotionInfo("哀","ND",8,"negative"),
        "疲惫" to EmotionInfo("哀","ND",6,"negative"),
        "麻木" to EmotionInfo("哀","ND",6,"negative"),
        "无力" to EmotionInfo("哀","ND",6,"negative"),
        "崩溃" to EmotionInfo("哀","ND",9,"negative"),
        "自信" to EmotionInfo("喜","PA",7,"positive"),
        "骄傲" to EmotionInfo("喜","PA",7,"positive"),
        "自豪" to EmotionInfo("喜","PA",7,"positive"),
        "得意" to EmotionInfo("喜","PA",6,"positive"),
        "志得意满" to EmotionInfo("喜","PA",7,"positive"),
        "平静" to EmotionInfo("喜","PA",4,"positive"),
        "安心" to EmotionInfo("喜","PA",5,"positive"),
        "踏实" to EmotionInfo("喜","PA",6,"positive"),
        "释然" to EmotionInfo("喜","PA",6,"positive"),
        "坦然" to EmotionInfo("喜","PA",6,"positive"),
        "宁静" to EmotionInfo("喜","PA",5,"positive"),
        "期待" to EmotionInfo("喜","PA",6,"positive"),
        "向往" to EmotionInfo("喜","PA",6,"positive"),
        "渴望" to EmotionInfo("喜","PA",7,"positive"),
        "盼望" to EmotionInfo("喜","PA",6,"positive"),
        "憧憬" to EmotionInfo("喜","PA",7,"positive")
    )

    // ── 程度缩放级别 ──
    val INTENSITY_SCALE = mapOf(
        "程度-弱" to arrayOf("稍微","有点","略微","些许","隐隐"),
        "程度-中" to arrayOf("比较","相当","挺","蛮","颇"),
        "程度-强" to arrayOf("非常","极其","特别","十分","格外"),
        "程度-极" to arrayOf("无比","极度","万分","不可思议地","难以置信地")
    )

    // ── 生动描述词 ──
    val VIVID_DESCRIPTIONS = mapOf(
        "很累" to arrayOf("像是被抽空了","骨头都在抗议","眼皮在打架","像跑了马拉松"),
        "很忙" to arrayOf("连喝水的时间都没有","脚不沾地","像陀螺一样转","日程被塞满"),
        "很穷" to arrayOf("钱包在哭泣","吃土状态","存款见底","月光族本人"),
        "很开心" to arrayOf("嘴角压不下来","像中了彩票","整个人都在发光","心里在放烟花"),
        "很难过" to arrayOf("胸口堵得慌","鼻子一酸","整个人都蔫了","像被掏空了"),
        "很紧张" to arrayOf("手心全是汗","心跳到嗓子眼","大脑一片空白","腿在发抖"),
        "很尴尬" to arrayOf("恨不得找个地缝钻进去","脚趾在抠地","空气都凝固了","社死现场"),
        "很无聊" to arrayOf("灵魂已经出窍","数天花板上的裂缝","时间像凝固了","度日如年"),
        "很生气" to arrayOf("血压飙升","太阳穴在跳","气得手发抖","火冒三丈"),
        "很感动" to arrayOf("眼眶一热","鸡皮疙瘩起来了","心里暖暖的","鼻子发酸")
    )

    // ── 模糊→直白 句式转换模板 ──
    val HEDGE_TO_DIRECT = mapOf(
        "我觉得这个方案不太好" to "这个方案有问题，因为……",
        "可能需要改一下" to "这里需要改，改法是……",
        "也许我们可以考虑" to "我建议我们……",
        "我不确定但好像" to "据我了解……",
        "应该差不多吧" to "目前进度是……，预计……完成",
        "感觉还行吧" to "我对结果满意/不满意，具体来说……",
        "大概是这样" to "情况是这样的：……",
        "可能有点问题" to "这里有个问题：……"
    )
}
