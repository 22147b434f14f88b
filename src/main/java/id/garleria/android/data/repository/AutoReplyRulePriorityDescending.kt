/*
 * Orders auto-reply rules by priority, highest first: priority 5 sorts before 2.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.model.AutoReplyRule

class AutoReplyRulePriorityDescending : Comparator<AutoReplyRule> { override fun compare(a: AutoReplyRule, b: AutoReplyRule) = compareValues(b.priority, a.priority) }
