/*
 * One target row in a distribution: maxAmount is the amount the row would take on its own, and
 * distAmount, which stays empty until a distribution logic sets it, is what the row receives.
 */
package kd.bos.service.ctbotp.track.distlogic;

import java.math.BigDecimal;

public class CtDistributeRow {

	private BigDecimal maxAmount;
	private BigDecimal distAmount;


	public CtDistributeRow(BigDecimal maxAmount)
	{
		this.maxAmount = maxAmount;
	}

	public BigDecimal getMaxAmount()
	{
		return maxAmount;
	}

	public void setMaxAmount(BigDecimal maxValue)
	{
		this.maxAmount = maxValue;
	}

	public BigDecimal getDistAmount()
	{
		return distAmount;
	}

	public void setDistAmount(BigDecimal distValue)
	{
		this.distAmount = distValue;
	}
}
