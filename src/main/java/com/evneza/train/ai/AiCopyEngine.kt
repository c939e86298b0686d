/*
 * Builds short-video voiceover scripts offline by picking one sentence from fixed template lists.
 * The pick is driven by a hash of the inputs, so the same inputs always yield the same script.
 * generate joins hook, pain, solution, trust and call-to-action sentences, and generateVariants
 * runs it once per platform. planTopic adds goal text, a selling point, a brand line, and an angle
 * and hook style that cycle with dayIndex. All state is immutable lists and maps, so calls need no
 * particular order.
 */
package com.evneza.train.ai

/**
 * 离线 AI 文案引擎（不联网，模板 + 规则）
 *
 * 根据行业/产品/平台自动扩写口播文案，结构：钩子 → 痛点 → 解决方案 → 信任背书 → 引导关注
 */
object AiCopyEngine {

    // 钩子模板（3秒抓注意力）
    private val HOOKS = listOf(
        "很多人都在问，{product}到底怎么选？今天一条视频给你讲透。",
        "别再花冤枉钱了，{product}这件事，90%的人都搞错了。",
        "{industry}行业里最容易被忽视的一个真相，今天必须说出来。",
        "如果你正在为{product}纠结，这条视频一定要看完。",
        "做了这么多年{industry}，我总结出{product}的3个关键。"
    )

    // 痛点
    private val PAINS = listOf(
        "买错、用错、白花钱，是大多数人踩过的坑。",
        "信息太杂，广告太多，根本不知道听谁的。",
        "贵的未必好，便宜的不敢买，一直在纠结。",
        "看了很多攻略，真正有用的没几条。",
        "等到用了才发现问题，已经来不及了。"
    )

    // 解决方案
    private val SOLUTIONS = listOf(
        "记住三点：第一看资质，第二看口碑，第三看售后。",
        "我的建议是：先想清楚自己的需求，再对比核心指标。",
        "认准这三点，基本不会出错。",
        "别贪便宜，也别迷信大牌，适合自己的才是最好的。"
    )

    // 信任背书
    private val TRUST = listOf(
        "我在这行做了很久，见过太多例子，今天就讲点实在的。",
        "这些都是我自己踩坑总结出来的经验。",
        "不是广告，纯粹是经验分享，希望能帮到你。",
        "行业内的人都知道的事，今天讲给你听。"
    )

    // 引导关注
    private val CTA = listOf(
        "觉得有用，点个关注，后面继续分享干货。",
        "评论区告诉我你的情况，我帮你分析。",
        "点赞收藏，需要的时候找得到。",
        "转发给身边需要的人，别让他们再踩坑。"
    )

    // ============================================
    // 横向/纵向 进阶规划
    // ============================================

    /** 运营目标：决定文案侧重 */
    private val GOALS = mapOf(
        "品宣" to "侧重品牌认知、信任感与专业形象塑造",
        "品销" to "侧重销售转化，强化利益点与下单理由",
        "品效" to "品销合一，种草与转化兼顾"
    )

    /** 选题角度库（运营人设选题 / 产品选题 / 痛点选题） */
    private val TOPIC_ANGLES = mapOf(
        "人设选题" to listOf("行业多年经验与专业科普", "幕后日常与真实分享", "反常识观点输出", "粉丝问答与故事"),
        "产品选题" to listOf("使用前后对比实测", "N种用法教程指南", "同类横向评测", "避坑省钱攻略"),
        "痛点选题" to listOf("戳中焦虑再给方案", "好奇提问式揭秘", "时效热点借势")
    )

    /** 钩子风格（纵向：按天轮换） */
    private val HOOK_STYLES = listOf("3秒钩子", "提问式开头", "反常识开场", "数字承诺", "场景代入", "悬念前置", "热点借势")

    /**
     * 生成一天的选题 + 纵向口播文案（同平台按天轮换角度/钩子风格）
     * 横向：同一天多平台 | 纵向：同平台多天
     */
    fun planTopic(
        industry: String, product: String, selling: String, brand: String,
        goal: String, topicType: String, platform: String, dayIndex: Int
    ): Pair<String, String> {
        // 纵向：每天不同的角度 + 钩子风格
        val angles = TOPIC_ANGLES[topicType] ?: TOPIC_ANGLES.values.first()
        // The angle cycles by day; with four angles, dayIndex 4 wraps back to the first one.
        val angle = angles[dayIndex % angles.size]
        val hookStyle = HOOK_STYLES[dayIndex % HOOK_STYLES.size]
        // An unknown goal or topicType falls back to the first map entry, since mapOf keeps
        // insertion order.
        val goalDesc = GOALS[goal] ?: GOALS.values.first()

        // Each section adds its own offset to the seed so sections vary independently; with seed
        // 10, PAINS (5 items) gives index 1, SOLUTIONS (4) gives 0 and CTA (4) gives 1.
        val seed = (industry + product + platform + goal + topicType + dayIndex).hashCode()
        // 种子含 dayIndex，每日选取不同段落变体
        val pain = pick(PAINS, seed + 1)
        val solution = pick(SOLUTIONS, seed + 2)
        val cta = pick(CTA, seed + 3)

        val title = "【${platform}·${topicType}】${dayIndex + 1}：$hookStyle｜${product}${if (angle.isNotEmpty()) "｜$angle" else ""}"

        val body = buildString {
            append(pick(HOOKS, seed).replace("{industry}", industry).replace("{product}", product)); append("\n")
            append("（${goalDesc}）\n")
            // A blank selling point or brand drops its line entirely.
            if (selling.isNotBlank()) append("核心卖点：$selling。\n")
            if (brand.isNotBlank()) append("品牌补充：$brand\n")
            append(pain); append("\n")
            append(solution); append("\n")
            append("适用平台：$platform，角度：$angle（$hookStyle）。"); append("\n")
            append(cta)
        }
        // take(40) counts characters, so a long product or angle is clipped from the end of the
        // title; the body is never shortened.
        return title.take(40) to body
    }

    /**
     * 生成完整口播稿（平台参与段落变体的选取）
     */
    fun generate(industry: String, product: String, platform: String): String {
        val sb = StringBuilder()
        // Inputs are concatenated without separators, so ("ab","c") and ("a","bc") give the same
        // seed.
        val seed = (industry + product + platform).hashCode()

        sb.append(pick(HOOKS, seed).replace("{industry}", industry).replace("{product}", product)).append("\n\n")
        sb.append(pick(PAINS, seed + 1)).append("\n\n")
        sb.append(pick(SOLUTIONS, seed + 2)).append("\n\n")
        sb.append(pick(TRUST, seed + 3)).append("\n\n")
        sb.append(pick(CTA, seed + 4))

        return sb.toString()
    }

    /**
     * 多平台多版本：同一主题，每个平台各生成一版
     * 返回 (平台 -> 口播稿)
     */
    fun generateVariants(industry: String, product: String, platforms: List<String>): List<Pair<String, String>> {
        // Output keeps the order of platforms, and a repeated platform yields an identical entry.
        return platforms.map { p -> p to generate(industry, product, p) }
    }

    private fun pick(list: List<String>, seed: Int): String {
        // hashCode may be negative and Kotlin's % keeps the sign of the dividend, so the size is
        // added and the remainder taken again; for example, seed -7 with size 5 gives -2, then 3.
        val idx = ((seed % list.size) + list.size) % list.size
        return list[idx]
    }
}
