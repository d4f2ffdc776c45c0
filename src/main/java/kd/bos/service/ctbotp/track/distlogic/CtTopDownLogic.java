/*
 * Splits the total amount over the rows in order, giving each row its maxAmount until the total is
 * used up. Rows are first grouped by the sign of maxAmount, with zero counted as positive. The
 * group whose sign opposes the total is filled first so that it offsets the total, and then the
 * other group is filled.
 */
package kd.bos.service.ctbotp.track.distlogic;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CtTopDownLogic extends AbstractCtCtDistributeLogic {
	private BigDecimal zero;

	public CtTopDownLogic() {
		zero = new BigDecimal(0);
	}

	@Override
	public void Distribute() {
		List<CtDistributeRow> lstPositive = new ArrayList<CtDistributeRow>();// 正数行集合
		List<CtDistributeRow> lstNegative = new ArrayList<CtDistributeRow>();// 负数行集合
		for (CtDistributeRow row : getCtDistributeRows()) {
			if (row.getMaxAmount().compareTo(zero) >= 0) {
				lstPositive.add(row);
			} else {
				lstNegative.add(row);
			}
		}
		// A zero total sets every row to zero.
		if (getTotalAmount().compareTo(zero) == 0) {
			for (CtDistributeRow row : getCtDistributeRows())
				row.setDistAmount(zero);
		}
		// 待分配为正数时先冲抵负数
		else if (getTotalAmount().compareTo(zero) > 0) {
			distributeWithPriority(lstNegative, lstPositive);
		} else {
			distributeWithPriority(lstPositive, lstNegative);
		}
	}

	/**
	 * seqForAll counts across both lists, so only the last row overall absorbs the remainder,
	 * which makes the distributed amounts add up to the total. Example: total 100, negatives [-10]
	 * and positives [60, 80]; -10 gets -10, 60 gets 60 (running sum 50), and 80 is last, so it
	 * gets 100-50=50.
	 */
	private void distributeWithPriority(List<CtDistributeRow> firsList, List<CtDistributeRow> secondList) {
		int rowsCount = firsList.size() + secondList.size();
		int seqForAll = 1;
		BigDecimal hadDistAmount = zero;// 除了最后一行其余均正常分配,防止溢出
		for (CtDistributeRow item : firsList) {
			BigDecimal rowAmount = item.getMaxAmount();
			if ((seqForAll == rowsCount || isOver(hadDistAmount.add(rowAmount)))) {// 最后一行或已超额
				rowAmount = this.getTotalAmount().subtract(hadDistAmount);
			}
			item.setDistAmount(rowAmount);
			hadDistAmount = hadDistAmount.add(rowAmount);
			seqForAll++;
		}
		for (CtDistributeRow item : secondList) {
			BigDecimal rowAmount = item.getMaxAmount();
			if ((seqForAll == rowsCount || isOver(hadDistAmount.add(rowAmount)))) {// 最后一行或已超额
				rowAmount = this.getTotalAmount().subtract(hadDistAmount);
			}
			item.setDistAmount(rowAmount);
			hadDistAmount = hadDistAmount.add(rowAmount);
			seqForAll++;
		}
	}

	/**
	 * The overrun is checked in the total's direction: at or above a zero or positive total, and
	 * at or below a negative one.
	 */
	private boolean isOver(BigDecimal hadDistAmount) {
		if (getTotalAmount().compareTo(zero) >= 0) {
			return hadDistAmount.compareTo(getTotalAmount()) >= 0;
		} else {
			return hadDistAmount.compareTo(getTotalAmount()) <= 0;
		}
	}
}
