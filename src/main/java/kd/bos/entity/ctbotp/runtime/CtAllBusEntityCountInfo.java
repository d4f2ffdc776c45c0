package kd.bos.entity.ctbotp.runtime;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;

/**
 * Main table ids of every business entity met while reading links.
 */
@Getter
public class CtAllBusEntityCountInfo {
    private final Set<Long> allBusEntityCountInfo = new LinkedHashSet<>();
}
