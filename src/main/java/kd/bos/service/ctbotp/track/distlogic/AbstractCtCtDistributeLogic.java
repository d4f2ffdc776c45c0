package kd.bos.service.ctbotp.track.distlogic;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the amount to share out and the rows that take it. The base way of sharing is by weight:
 * each row gets a part of the total in proportion to its maxAmount, and the last row takes what is
 * left, so the parts always add up to the total.
 */
public abstract class AbstractCtCtDistributeLogic implements ICtDistributeLogic {

    private BigDecimal totalAmount = BigDecimal.ZERO;

    private final List<CtDistributeRow> ctDistributeRows = new ArrayList<>();

    @Override
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    @Override
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount == null ? BigDecimal.ZERO : totalAmount;
    }

    @Override
    public List<CtDistributeRow> getCtDistributeRows() {
        return ctDistributeRows;
    }

    @Override
    public void Distribute() {
        if (ctDistributeRows.isEmpty()) {
            return;
        }
        BigDecimal weightSum = BigDecimal.ZERO;
        for (CtDistributeRow row : ctDistributeRows) {
            weightSum = weightSum.add(row.getMaxAmount() == null ? BigDecimal.ZERO : row.getMaxAmount());
        }
        int scale = Math.max(totalAmount.scale(), 0);
        BigDecimal given = BigDecimal.ZERO;
        int last = ctDistributeRows.size() - 1;
        for (int i = 0; i < last; i++) {
            CtDistributeRow row = ctDistributeRows.get(i);
            BigDecimal part = BigDecimal.ZERO;
            if (weightSum.signum() != 0 && row.getMaxAmount() != null) {
                part = totalAmount.multiply(row.getMaxAmount()).divide(weightSum, scale, RoundingMode.HALF_UP);
            }
            row.setDistAmount(part);
            given = given.add(part);
        }
        ctDistributeRows.get(last).setDistAmount(totalAmount.subtract(given));
    }
}
