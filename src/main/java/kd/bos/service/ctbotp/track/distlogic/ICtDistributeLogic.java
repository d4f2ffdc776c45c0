/*
 * Splitting of a total amount over rows: Distribute sets each row's distributed amount.
 */
package kd.bos.service.ctbotp.track.distlogic;

import java.math.BigDecimal;
import java.util.List;

/**
 * 目标行金额或数量的分摊方式
 */
public interface ICtDistributeLogic {
	BigDecimal getTotalAmount();

	void setTotalAmount(BigDecimal totalAmount);

	List<CtDistributeRow> getCtDistributeRows();

	void Distribute();
}
