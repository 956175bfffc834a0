/*
 * Decides whether a set of targeting rules matches the current device. match loads a parameter map
 * from AnalyticsDeviceInfo and walks each rule entry. The "installed" key is checked inline
 * against package state. Every other key goes to check, which splits an operator suffix off the
 * key, looks up the named parameter and hands its lowercased value to the chosen Op. Rules combine
 * as AND: the first failing entry returns false, and a null or empty map always matches.
 */
package com.velvador.photostudio.models

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo
import com.velvador.stickers.utils.UtilsCommon
import java.util.LinkedHashMap
import java.util.Locale

class Rules {
    /**
     * Each constant is a comparison selected by its suffix. IN and NIN override check, while the
     * numeric ones override only checkInt and reach it through the parsing path of check.
     */
    enum class Op(val suffix: String) {
        IN("_in") {
            override fun check(currentValue: String, ruleParams: List<String?>): Boolean {
                // Prefix match, OR across params: value "en_us" with params ["fr", "EN"] is true
                // because "EN" lowercases to "en". Null entries are ignored.
                return ruleParams.any { param -> param != null && currentValue.startsWith(param.lowercase()) }
            }
        },
        NIN("_nin") {
            override fun check(currentValue: String, ruleParams: List<String?>): Boolean {
                return !IN.check(currentValue, ruleParams)
            }
        },
        GT("_gt") {
            override fun checkInt(currentValue: Int, ruleParams: List<Int>): Boolean {
                return currentValue > ruleParams.first()
            }
        },
        GTE("_gte") {
            override fun checkInt(currentValue: Int, ruleParams: List<Int>): Boolean {
                return currentValue >= ruleParams.first()
            }
        },
        LT("_lt") {
            override fun checkInt(currentValue: Int, ruleParams: List<Int>): Boolean {
                return currentValue < ruleParams.first()
            }
        },
        LTE("_lte") {
            override fun checkInt(currentValue: Int, ruleParams: List<Int>): Boolean {
                return currentValue <= ruleParams.first()
            }
        },
        BT("_bt") {
            override fun checkInt(currentValue: Int, ruleParams: List<Int>): Boolean {
                // Inclusive range over the first and last params, so ["18", "30"] accepts 18
                // through 30. A single param makes this an equality test.
                return currentValue >= ruleParams.first() && currentValue <= ruleParams.last()
            }
        },
        NBT("_nbt") {
            override fun checkInt(currentValue: Int, ruleParams: List<Int>): Boolean {
                return currentValue < ruleParams.first() || currentValue > ruleParams.last()
            }
        };

        // Numeric operators parse the current value and all rule params as ints
        @Throws(NumberFormatException::class, NullPointerException::class)
        open fun check(currentValue: String, ruleParams: List<String?>): Boolean {
            return checkInt(currentValue.toInt(), ruleParams.map { it!!.toInt() })
        }

        open fun checkInt(currentValue: Int, ruleParams: List<Int>): Boolean {
            return false
        }
    }


    companion object {
        val TAG = KtUtils.getTag2(Rules::class)

        private const val INSTALLED_RULE = "installed"

        @JvmStatic
        fun match(context: Context?, rules: Map<String, List<String>>?): Boolean {

            val start = SystemClock.uptimeMillis()

            try {
                if (UtilsCommon.isEmptyMap(rules)) {
                    return true
                }

                // A context is required once the map is non-empty; a null one throws here, outside
                // any catch.
                val analytics = AnalyticsDeviceInfo.getInstanceWithCallback(context!!, null)

                val params = analytics.buildParamsWithCountry(context)

                for (rule in rules!!.keys) {
                    val ruleParams = rules[rule]

                    // Entries with an empty name or an empty list are skipped, so they can never
                    // fail the match.
                    if (UtilsCommon.isEmptyList(ruleParams) || TextUtils.isEmpty(rule)) {
                        continue
                    }

                    // For "installed" the list holds package names, and the rule passes when
                    // Utils.isPackageEnabled reports at least one of them enabled.
                    if (INSTALLED_RULE == rule) {
                        var isInstalled = false
                        for (packageName in ruleParams!!) {
                            if (Utils.isPackageEnabled(packageName, context)) {
                                isInstalled = true
                                break
                            }
                        }
                        if (!isInstalled) {
                            return false
                        }
                        continue
                    }

                    if (!check(rule, params, ruleParams!!)) {
                        return false
                    }
                }

                return true
            } finally {
                val time = SystemClock.uptimeMillis() - start
            }
        }

        /**
         * Returns false instead of throwing. For example, "age_bt" with ["18", "30"] picks BT,
         * looks up "age", and a value of "25" yields true.
         */
        private fun check(rawRule: String, params: LinkedHashMap<String, String?>, ruleParams: List<String>): Boolean {

            var rule = rawRule

            var op = Op.IN

            // The operator is encoded as a suffix of the rule name; without one IN is used
            for (possibleOp in Op.values()) {
                if (rule.endsWith(possibleOp.suffix)) {
                    op = possibleOp
                    rule = rule.substring(0, rule.length - op.suffix.length)
                    TAG
                    "currentOp: $op; param=$rule"
                    break
                }
            }

            // A rule naming a parameter that the device map lacks, or whose value is null, fails
            // the whole match.
            val rawCurrentValue = params[rule] ?: return false

            val currentValue = rawCurrentValue.lowercase(Locale.US)

            try {
                val result = op.check(currentValue, ruleParams)
                TAG
                "Check op $op: result=$result; $rule=$currentValue"
                return result
            } catch (e: Throwable) {
                Log.w(TAG, "Check op $op failed: currentValue=$currentValue", e)
            }

            TAG
            "No matching param: $rule: $ruleParams"
            return false

        }
    }
}
