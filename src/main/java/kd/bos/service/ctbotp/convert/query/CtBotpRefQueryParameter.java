/*
 * Collects, for one basedata id column of the main query, the referenced entity number and the
 * referenced property paths to fetch, each mapped to the alias its value is stored under in the
 * query type.
 */
package kd.bos.service.ctbotp.convert.query;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 查询引用实体参数
 */
public class CtBotpRefQueryParameter {

	private String refEntityNumber;
	private IComplexProperty srcBasedataProp;
	private DynamicSimpleProperty refIdProp;
	/**
	 * First segment of each added path, e.g. "group" for "group.name".
	 */
	private Set<String> refProp1s = new HashSet(4);
	private Map<String, String> refFullPropAlias = new HashMap(4);

	public CtBotpRefQueryParameter(String refEntityNumber, IComplexProperty srcBasedataProp, DynamicSimpleProperty refIdProp) {
		this.refEntityNumber = refEntityNumber;
		this.srcBasedataProp = srcBasedataProp;
		this.refIdProp = refIdProp;
	}

    public String getRefEntityNumber() {
        return refEntityNumber;
    }

    public IComplexProperty getSrcBasedataProp() {
        return srcBasedataProp;
    }

    public DynamicSimpleProperty getRefIdProp() {
        return refIdProp;
    }

    public Set<String> getRefProp1s() {
        return refProp1s;
    }

    public Map<String, String> getRefFullPropAlias() {
        return refFullPropAlias;
    }

    /**
     * Returns true only for a non-blank path not yet added, so the first alias for a path wins; a
     * blank alias uses the path itself as alias.
     */
    public boolean addSelectProp(String refFullPropName, String alias) {
		if (StringUtils.isNotBlank(refFullPropName)) {
			if (!this.refFullPropAlias.containsKey(refFullPropName)) {
				if (StringUtils.isBlank(alias)) {
					this.refFullPropAlias.put(refFullPropName, refFullPropName);
				} else {
					this.refFullPropAlias.put(refFullPropName, alias);
				}
				String[] refProps = StringUtils.split(refFullPropName, "\\.");
				this.refProp1s.add(refProps[0]);
				return true;
			}
		}
		return false;
	}
}
