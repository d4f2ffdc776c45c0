/*
 * Map of source rows keyed by row id and owned by one rule entry. put re-points each added row at
 * that rule, and getTotalVal sums the rows' val.
 */
package kd.bos.service.ctbotp.track.bizentity;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * 在写表结构中，对应核算规则的来源集合, 用于方便，核算规则下，默认有values的BigDecimal累加返回属性TotalValue
 *
 * 例如来源分录、历史来源分录、执行来源分录
 */
public class CtWSRows extends HashMap<CtRowId, CtWSRow> {
	private static final long serialVersionUID = 7563735459036741493L;

	private transient CtWRule parent;
	private BigDecimal zero = new BigDecimal(0);

	/**
	 *
	 * @param parent 核算规则分录行指向自己
	 */
	public CtWSRows(CtWRule parent) {
		this.parent = parent;
	}

	@Override
	public CtWSRow put(CtRowId key, CtWSRow value) {
		value.setParent(this.parent);
		return super.put(key, value);
	}

	/**
	 * Starts from zero and adds each row's val, so an empty map gives 0. The zero field is left
	 * unchanged because add returns a new value.
	 */
	public BigDecimal getTotalVal() {
		BigDecimal total = zero;
		for (CtWSRow wsrow : this.values()) {
			total = total.add(wsrow.getVal());
		}
		return total;
	}
}
