/*
 * Compares two XML byte arrays. verify first compares SHA-256 hex digests from
 * CentreDesign.sha256Hex and reports identical on a match. Otherwise it flattens both documents,
 * and flatten calls walk recursively to map each leaf element's path to its trimmed text. The two
 * maps are then compared key by key: every difference is counted, and readable descriptions are
 * kept up to a cap.
 */
package com.bratevel.rjb6angle

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * File VERIFY: two XML files agree when their SHA-256 hashes are equal
 * (reported as identical); otherwise they are compared path→leaf and the
 * differing leaves are reported.
 */
object FileVerify {

    data class Result(
        val identical: Boolean,
        val shaA: String,
        val shaB: String,
        /** Content leaves that differ (or exist on one side only). */
        val differingLeafCount: Int,
        /** Up to [MAX_REPORTED] differing paths, for the operator. */
        val differingLeaves: List<String>
    )

    private const val MAX_REPORTED = 50

    fun verify(bytesA: ByteArray, bytesB: ByteArray): Result {
        val shaA = CentreDesign.sha256Hex(bytesA)
        val shaB = CentreDesign.sha256Hex(bytesB)
        // Equal digests skip parsing entirely. Differing digests can still produce zero differing
        // leaves, for example when only whitespace or attributes differ, because flatten keeps
        // only trimmed leaf text.
        if (shaA == shaB) return Result(true, shaA, shaB, 0, emptyList())

        val leavesA = flatten(bytesA)
        val leavesB = flatten(bytesB)
        val differing = ArrayList<String>()
        var count = 0
        // The union of both key sets visits each path once, so a path present on one side only
        // shows as <absent> on the other.
        val keys = leavesA.keys + leavesB.keys
        for (k in keys) {
            val va = leavesA[k]
            val vb = leavesB[k]
            if (va != vb) {
                // count keeps rising past MAX_REPORTED, so differingLeafCount can exceed the size
                // of differingLeaves.
                count++
                if (differing.size < MAX_REPORTED) differing.add("$k: ${va ?: "<absent>"} -> ${vb ?: "<absent>"}")
            }
        }
        return Result(false, shaA, shaB, count, differing)
    }

    /**
     * Flatten an XML document to path→text LEAVES. Paths start at the root
     * tag; a tag repeated among siblings carries a 1-based sibling index.
     */
    fun flatten(bytes: ByteArray): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        val factory = DocumentBuilderFactory.newInstance()
        // Refuse external entities and DTDs wherever the parser supports it.
        for (feature in listOf(
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        )) runCatching { factory.setFeature(feature, false) }
        val doc = factory.newDocumentBuilder()
            .parse(InputSource(StringReader(String(bytes, Charsets.UTF_8))))
        // The root tag name is the first path segment, so every key begins with it.
        walk(doc.documentElement, doc.documentElement.tagName, out)
        return out
    }

    private fun walk(el: Element, myPath: String, out: MutableMap<String, String>) {
        // Count children per tag so a repeated tag's path segment carries its SIBLING INDEX.
        // Without an index, siblings sharing a tag would collide into one key and last-one-wins
        // would silently HIDE an edit to the earlier one.
        val total = el.childNodes.let { nl ->
            (0 until nl.length).mapNotNull { nl.item(it) as? Element }.groupingBy { it.tagName }.eachCount()
        }
        // seen numbers each tag in document order, while total decides whether an index is needed
        // at all.
        val seen = HashMap<String, Int>()
        var hasElementChild = false
        for (i in 0 until el.childNodes.length) {
            val child = el.childNodes.item(i)
            if (child !is Element) continue
            hasElementChild = true
            val n = (seen[child.tagName] ?: 0) + 1
            seen[child.tagName] = n
            // For example, three servo siblings become servo[1], servo[2] and servo[3], while a
            // lone trim child stays trim.
            val segment = if (total[child.tagName]!! > 1) "${child.tagName}[$n]" else child.tagName
            walk(child, "$myPath/$segment", out)
        }
        // Only elements with no element children become leaves, and an empty element maps to an
        // empty string, which still differs from an absent key.
        if (!hasElementChild) out[myPath] = el.textContent?.trim() ?: ""
    }
}
