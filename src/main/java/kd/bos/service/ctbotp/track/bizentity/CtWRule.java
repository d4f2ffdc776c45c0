/*
 * Holds one accounting-rule entry of a write-table row: its two ids, an amount val that starts at
 * zero, a cval, a scale and four maps of source rows (current, history, execute, result). Each map
 * is created bound to this rule, so rows put into it point back here. The copy constructor copies
 * the scalar fields but starts with empty source maps. mergeHistoryRow combines a current entry
 * with the history entry for the same rule, and equalsWithoutAmount compares two entries by their
 * ids only.
 */
package kd.bos.service.ctbotp.track.bizentity;

import java.math.BigDecimal;

/**
 * 在写表结构中，对应核算规则分录行
 */
public class CtWRule {
	private CtRow parent;
	private Long ruleVerId;
	private Long ruleItemId;
	private Object cval;
	private BigDecimal val;// 初始赋值0
	private int scale;
	private CtWSRows currSourceRows;
	private CtWSRows historySourceRows;
	private CtWSRows executeSourceRows;

	private CtWSRows resultSourceRows;

	/**
	 * Each map gets this rule as its parent, so CtWSRows.put re-points every row added to it at
	 * this rule.
	 */
	public CtWRule() {
		currSourceRows = new CtWSRows(this);
		historySourceRows = new CtWSRows(this);
		executeSourceRows = new CtWSRows(this);
		resultSourceRows = new CtWSRows(this);

		val = new BigDecimal(0);
	}

	/**
	 * Copies the ids, amounts, scale and parent but not the source rows, because the four maps
	 * come from this() and start empty.
	 */
	public CtWRule(CtWRule oldWRule) {
		this();
		this.parent = oldWRule.getParent();
		this.ruleVerId = oldWRule.getRuleVerId();
		this.ruleItemId = oldWRule.getRuleItemId();
		this.val = oldWRule.getVal();
		this.cval = oldWRule.getCVal();
		this.scale = oldWRule.getScale();
	}

	public CtRow getParent() {
		return parent;
	}

	public void setParent(CtRow parent) {
		this.parent = parent;
	}

	public Long getRuleVerId() {
		return ruleVerId;
	}

	public void setRuleVerId(Long ruleVerId) {
		this.ruleVerId = ruleVerId;
	}

	public Long getRuleItemId() {
		return ruleItemId;
	}

	public void setRuleItemId(Long ruleItemId) {
		this.ruleItemId = ruleItemId;
	}

	public Object getCVal() {
		return cval;
	}

	public void setCVal(Object cval) {
		this.cval = cval;
	}

	public BigDecimal getVal() {
		return val;
	}

	public void setVal(BigDecimal val) {
		this.val = val;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public CtWSRows getCurrSourceRows() {
		return currSourceRows;
	}

	public void setCurrSourceRows(CtWSRows currSourceRows) {
		this.currSourceRows = currSourceRows;
	}

	public CtWSRows getHistorySourceRows() {
		return historySourceRows;
	}

	public void setHistorySourceRows(CtWSRows historySourceRows) {
		this.historySourceRows = historySourceRows;
	}

	public CtWSRows getExecuteSourceRows() {
		return executeSourceRows;
	}

	public void setExecuteSourceRows(CtWSRows executeSourceRows) {
		this.executeSourceRows = executeSourceRows;
	}

	public CtWSRows getResultSourceRows() {
		return resultSourceRows;
	}

	public void setResultSourceRows(CtWSRows resultSourceRows) {
		this.resultSourceRows = resultSourceRows;
	}

	@Override
	public String toString() {
		return "{" + "\"ruleVerId\":" + ruleVerId.toString() + "," + "\"ruleItemId\":" + ruleItemId.toString() + ","
				+ "\"val\":" + val.toString() + "," + "\"cval\":" + cval + "," + "\"scale\":" + String.valueOf(scale)
				+ "," + "\"currSourceRows\":" + currSourceRows.toString() + "," + "\"historySourceRows\":"
				+ historySourceRows.toString() + "," + "\"executeSourceRows\":" + executeSourceRows.toString() + ","
				+ "\"resultSourceRows\":" + resultSourceRows.toString() + "," + "}";
	}

	/**
	 * 合并历史行到当前分录行
	 *
	 * @param currWRule
	 * @param historyWRule
	 */
	public static CtWRule mergeHistoryRow(CtWRule currWRule, CtWRule historyWRule) {
		CtWRule merge = null;
		// Two nulls give null. With only history, a fresh entry is built from it with val zero and
		// cval null, then filled with copies of its history rows. Otherwise currWRule itself is
		// changed and returned, not a copy: its history rows are dropped and, when history exists,
		// replaced by copies of history's history rows.
		if ((null == currWRule) && (null == historyWRule)) {
			return merge;
		}

		if (null == currWRule) {
			merge = new CtWRule(historyWRule);
			merge.setVal(new BigDecimal(0));
			merge.setCVal(null);

			merge.getCurrSourceRows().clear();
			merge.getHistorySourceRows().clear();
			merge.getExecuteSourceRows().clear();
			merge.getResultSourceRows().clear();

			copyHistoryWRule(merge, historyWRule);
			return merge;
		}

		if (null == historyWRule) {
			merge = currWRule;
			merge.getHistorySourceRows().clear();
			return merge;
		}

		merge = currWRule;
		merge.getHistorySourceRows().clear();
		copyHistoryWRule(merge, historyWRule);
		return merge;
	}

	/**
	 * Each history source row of historyWRule is copied twice, once into currWRule's history rows
	 * and once, as a separate object, into its result rows, both keyed by the row's sid. A result
	 * row with the same sid is replaced and others stay. Through CtWSRows.put the copies' parent
	 * becomes currWRule.
	 */
	private static void copyHistoryWRule(CtWRule currWRule, CtWRule historyWRule) {
		for (CtWSRow ctWsRow : historyWRule.getHistorySourceRows().values()) {
			CtWSRow copyRow = new CtWSRow(ctWsRow);
			currWRule.historySourceRows.put(copyRow.getSId(), copyRow);

			currWRule.resultSourceRows.put(copyRow.getSId(), new CtWSRow(copyRow));
		}
	}

	/**
	 * Only ruleVerId and ruleItemId decide equality; val, cval, scale and the source rows are
	 * ignored. Two nulls count as equal, and one null as unequal.
	 */
	public static boolean equalsWithoutAmount(CtWRule x, CtWRule y) {
		NullEqualResult nullEqualResult = new NullEqualResult();
		if (nullEquals(x, y, nullEqualResult))
			return nullEqualResult.getResult();

		if (!x.getRuleVerId().equals(y.getRuleVerId()))
			return false;

		if (!x.getRuleItemId().equals(y.getRuleItemId()))
			return false;

		return true;
	}

	/**
	 * Returns true when the null check alone settles the answer, which is then left in result.
	 * False means both are non-null and the caller must compare further.
	 */
	private static boolean nullEquals(Object x, Object y, NullEqualResult result) {
		if (x == null && y == null) {
			result.setResult(true);
			return true;
		}
		if ((x != null) && (y != null)) {
			result.setResult(false);
			return false;
		}

		result.setResult(false);
		return true;
	}
}
