/*
 * Step that prepares the parameters for querying source bills. From the rule compiler it takes the
 * link entity map, builds that map's select string and its filter from the rule context's selected
 * rows, and then builds the select string of each depend entity map.
 */
package kd.bos.service.ctbotp.convert.actions;

import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.compiler.CtConvertRuleCompiler;
import kd.bos.service.ctbotp.convert.compiler.CtDependEntityMap;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;

/**
 * 构建查询上游单据实体数据集参数
 */
public class CtBuildQueryParameterAction extends AbstractCtConvertAction{

	/**
	 * 主关联实体
	 */
	private CtLinkEntityMap linkEntityMap;

	public CtBuildQueryParameterAction(CtConvertContext context, CtConvertResultManager resultManager) {
		super(context, resultManager);
	}

	@Override
	public void setProcess() {
		this.resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtBuildQueryParameterAction);
	}

	@Override
	protected void doAction() {
		super.doAction();

		CtConvertRuleCompiler ruleCompiler = this.ruleContext.getRuleCompiler();

		// Kept in a field so the compiled link map stays reachable from this action after
		// doAction.
		this.linkEntityMap = ruleCompiler.getLinkEntityMap();
		//拼装SQL的select string,根据映射字段，关键字段和关联的实体
		this.linkEntityMap.compileSelectString(this.ruleContext);
		//拼装SQL的Where语句
		this.linkEntityMap.compileQFilter(this.ruleContext, this.ruleContext.getSelectedRows());

		//分别设置依赖实体的参数
		for(CtDependEntityMap dependEntityMap : ruleCompiler.getDependEntityMaps().values()){
			// Depend entity maps get only a select string here, with no filter built for them.
			dependEntityMap.compileSelectString(this.ruleContext);
		}
	}
}
