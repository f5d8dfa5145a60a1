/*
 * Comparator that orders messages newest first by their sendtime, parsed through
 * DateUtil.str2Date; compare returns 1 when lhs is the earlier one.
 */
package com.solveren.im.entry;

import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.utils.DateUtil;

import java.util.Comparator;
import java.util.Date;

/**
 * 对SEIMMessage排序
 * 
 */
public class SEIMMessageCompareAsc implements Comparator<SEIMMessage> {

	@Override
	public int compare(SEIMMessage lhs, SEIMMessage rhs) {
		// An empty or unparsable sendtime counts as the oldest time, so such messages go last.
		Date d1 = sendDate(lhs);
		Date d2 = sendDate(rhs);

		if (d1.before(d2)) {
			return 1;
		} else if (d2.before(d1)) {
			return -1;
		} else {
			// Equal times, including two unparsable ones, compare as equal.
			return 0;
		}
	}

	private static Date sendDate(SEIMMessage message) {
		if (TextUtils.isEmpty(message.sendtime)) {
			// Long.MIN_VALUE lies before any parseable date, so empty times always compare as
			// earliest.
			return new Date(Long.MIN_VALUE);
		}
		try {
			return DateUtil.str2Date(message.sendtime);
		} catch (Exception e) {
			Log4j.debug("~~~ SEIMMessageCompareAsc error=" + e.getLocalizedMessage());
			return new Date(Long.MIN_VALUE);
		}
	}
}
