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
		Date d1 = null;
		Date d2 = null;
		// An empty sendtime on either side counts as equal, as does any parse failure below.
		if (TextUtils.isEmpty(lhs.sendtime) || TextUtils.isEmpty(rhs.sendtime)) {
			return 0;
		}
		try {
			d1 = DateUtil.str2Date(lhs.sendtime);
			d2 = DateUtil.str2Date(rhs.sendtime);

			// The earlier time returns 1, so sorting puts the newest sendtime first.
			if (d1.before(d2)) {
				return 1;
			} else if (d2.before(d1)) {
				return -1;
			} else {
				return 0;
			}
		} catch (Exception e) {
			Log4j.debug("~~~ SEIMMessageCompareAsc error=" + e.getLocalizedMessage());
			return 0;
		}
	}
}
