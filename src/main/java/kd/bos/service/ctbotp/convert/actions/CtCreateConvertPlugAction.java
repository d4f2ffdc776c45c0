/*
 * Builds the convert plugin proxy for the current rule and stores it on the rule context. The
 * rule's plugin definitions are ordered by ascending seq without changing the rule's own list.
 * They are then wrapped in a CtConvertPlugInProxy bound to the source main type and the rule, and
 * each plugin receives the context option. setProcess records this step on the result manager.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.entity.ctbotp.plugin.convert.CtConvertPlugInProxy;
import kd.bos.entity.ctbotp.plugin.convert.ICtConvertPlugIn;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;

/**
 * 构建转换插件列表
 */
public class CtCreateConvertPlugAction extends AbstractCtConvertAction {

	public CtCreateConvertPlugAction(CtConvertContext context, CtConvertResultManager resultManager) {
		super(context, resultManager);
	}

	@Override
	public void setProcess() {
		resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtCreateConvertPlugAction);
	}

	@Override
	protected void doAction() {
		super.doAction();
		this.initializePlugIns();

	}

	/**
	 * 初始化插件，并加载到上下文中
	 */
	private void initializePlugIns() {
		List<CRPlugin> pluginDefines = ruleContext.getRule().getCtPlugInPolicy().getPlugins();
		// Sorting a copy leaves the rule's plugin list unchanged; seqs 3, 1, 2 become 1, 2, 3, and
		// since List.sort is stable, equal seqs keep their defined order.
		List<CRPlugin> sortPlugins = new ArrayList<CRPlugin>(pluginDefines);
		sortPlugins.sort(new Comparator<CRPlugin>() {
			@Override
			public int compare(CRPlugin o1, CRPlugin o2) {
				return o1.getSeq() - o2.getSeq();
			}
		});
		CtConvertPlugInProxy plugProxy = new CtConvertPlugInProxy(sortPlugins);
		plugProxy.setContext(this.context.getSourceMainType(), this.ruleContext.getRule());
		// Every plugin gets the same option object from the convert context before the proxy is
		// stored.
		for (ICtConvertPlugIn plugIn : plugProxy.getPlugIns()) {
			plugIn.setOption(this.context.getOption());
		}
		this.ruleContext.setPlugInProxy(plugProxy);
	}
}
