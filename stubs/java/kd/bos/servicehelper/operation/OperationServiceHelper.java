// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.exception.KDBizException;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.entity.IEntityLifecycleFacade;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.validation.Validation;
import kd.bos.service.operation.Audit;
import kd.bos.service.operation.Delete;
import kd.bos.service.operation.Draft;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.service.operation.Invalid;
import kd.bos.service.operation.Save;
import kd.bos.service.operation.Submit;
import kd.bos.service.operation.UnAudit;
import kd.bos.service.operation.UnSubmit;
import kd.bos.service.operation.Valid;

/**
 * The operation pipeline. An operation runs on bills as the entity's metadata describes it
 * (operation map: "key", "type", "name", "statusField"/"statusValue" or
 * "parameter": {"statusProp", "value"}, "validations", "facades"):
 * the facades are created and called at each lifecycle point with one parameter map, the
 * validators run, bills with errors are refused, the status field is set, the bills are saved
 * (or deleted) in a transaction, and the result names the ids that succeeded and the errors.
 */
public class OperationServiceHelper {

    private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);

    /** Status each operation type sets when its metadata names none. */
    private static final Map<String, String> DEFAULT_STATUS = Map.of(
            "submit", BillStatus.B.name(), "audit", BillStatus.C.name(),
            "unaudit", BillStatus.A.name(), "unsubmit", BillStatus.A.name());

    private static final Map<String, Supplier<EntityOperateService>> OWNERS = Map.of(
            "save", Save::new, "submit", Submit::new, "audit", Audit::new, "unaudit", UnAudit::new,
            "unsubmit", UnSubmit::new, "delete", Delete::new, "invalid", Invalid::new, "valid", Valid::new,
            "draft", Draft::new);

    /** Runs an operation on the stored bills with these primary keys. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
            OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, Object> opMeta = EntityMetadataCache.getDataEntityOperate(entityNumber, operationKey);
        OperationResult result = new OperationResult();
        if (opMeta == null) {
            result.setOperateKey(operationKey);
            fail(result, "Entity " + entityNumber + " has no operation " + operationKey + ".");
            return result;
        }
        DynamicObject[] objs = pkIds == null || pkIds.length == 0 ? new DynamicObject[0]
                : BusinessDataReader.load(pkIds, type, true);
        Set<String> found = new HashSet<>();
        for (DynamicObject obj : objs) {
            found.add(String.valueOf(obj.getPkValue()));
        }
        for (Object pk : pkIds == null ? new Object[0] : pkIds) {
            if (!found.contains(String.valueOf(pk))) {
                OperateErrorInfo info = new OperateErrorInfo("billNotFound", ErrorLevel.Error, pk);
                info.setMessage("Bill " + pk + " of " + entityNumber + " does not exist.");
                result.addErrorInfo(info);
            }
        }
        return run(type, opMeta, objs, option, result);
    }

    /** Runs the operation described by opMeta on these bills. */
    public static OperationResult run(MainEntityType type, Map<String, Object> opMeta, DynamicObject[] objs,
            OperateOption option, OperationResult result) {
        String opKey = str(opMeta.get("key"));
        String opType = str(opMeta.get("type")).toLowerCase();
        result.setOperateKey(opKey);
        if (option == null) {
            option = OperateOption.create();
        }
        EntityOperateService owner = createOwner(opType);
        owner.setOperationKey(opKey);
        owner.setOpName(str(opMeta.get("name")).isEmpty() ? opKey : str(opMeta.get("name")));

        if (!"delete".equals(opType)) {
            assignNewIds(type, objs);
        }
        List<IEntityLifecycleFacade> facades = createFacades(opMeta);
        Map<String, Object> params = new HashMap<>();
        params.put("dataEntityType", type);
        params.put("mainEntityType", type);
        params.put("option", option);
        params.put("operateMetaMap", opMeta);
        params.put("owner", owner);
        params.put("operationKey", opKey);
        params.put("operationResult", result);
        params.put("fieldKeys", new ArrayList<String>());
        putObjs(params, objs);

        boolean inTransaction = false;
        List<DynamicObject> done = new ArrayList<>();
        try {
            if (!callAll(facades, f -> f.afterInitialize(params), result)
                    || !callAll(facades, f -> f.afterPreparePropertys(params), result)) {
                return finish(result, objs, done);
            }
            runValidators(type, opMeta, owner.getOpName(), objs, result);
            objs = withoutErrors(objs, result);
            putObjs(params, objs);
            if (!callAll(facades, f -> f.beforeDoExecute(params), result)) {
                return finish(result, objs, done);
            }
            objs = withoutErrors(objs, result);
            putObjs(params, objs);
            if (objs.length == 0) {
                return finish(result, objs, done);
            }
            if (!callAll(facades, f -> f.beforeCallOperationTransaction(params), result)) {
                return finish(result, objs, done);
            }
            setStatus(type, opMeta, opType, objs);
            if (!callAll(facades, f -> f.afterUpdateBillStatus(params), result)) {
                return finish(result, objs, done);
            }
            inTransaction = true;
            try (TXHandle tx = TX.beginRequired()) {
                try {
                    if (!callAll(facades, f -> f.beforeExecuteOperate(params), result)) {
                        throw new KDBizException(result.getMessage());
                    }
                    if ("delete".equals(opType)) {
                        Object[] pks = Arrays.stream(objs).map(DynamicObject::getPkValue).toArray();
                        BusinessDataWriter.delete(type, pks);
                    } else {
                        BusinessDataWriter.save(type, objs);
                    }
                    if (!callAll(facades, f -> f.afterExecuteOperate(params), result)) {
                        throw new KDBizException(result.getMessage());
                    }
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
            inTransaction = false;
            done.addAll(Arrays.asList(objs));
            callAll(facades, f -> f.callOperation(params), result);
            callAll(facades, f -> f.afterCommit(params), result);
        } catch (RuntimeException e) {
            LOG.error("Operation " + opKey + " on " + type.getName() + " failed", e);
            done.clear();
            fail(result, e.getMessage() == null ? e.toString() : e.getMessage());
            if (inTransaction) {
                quietly(facades, f -> f.afterRollback(params));
            }
        } finally {
            quietly(facades, IEntityLifecycleFacade::afterRelease);
        }
        return finish(result, objs, done);
    }

    /** The lifecycle facades the operation names ("facades": class names), new for each run. */
    private static List<IEntityLifecycleFacade> createFacades(Map<String, Object> opMeta) {
        List<IEntityLifecycleFacade> facades = new ArrayList<>();
        Object names = opMeta.get("facades");
        if (names instanceof Collection) {
            for (Object name : (Collection<?>) names) {
                facades.add((IEntityLifecycleFacade) newInstance(str(name)));
            }
        }
        return facades;
    }

    private static EntityOperateService createOwner(String opType) {
        return OWNERS.getOrDefault(opType, EntityOperateService::new).get();
    }

    /**
     * Runs the validators of the operation's validations. A validation names either a
     * {@link Validation} class (its properties come from the map, its createValidate() names the
     * validator in "class" and gives its settings) or an {@link AbstractValidator} class directly.
     */
    @SuppressWarnings("unchecked")
    private static void runValidators(MainEntityType type, Map<String, Object> opMeta, String opName,
            DynamicObject[] objs, OperationResult result) {
        Object validations = opMeta.get("validations");
        if (!(validations instanceof Collection) || objs.length == 0) {
            return;
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.Parse(objs, type);
        ExtendedDataEntity[] dataEntities = set.FindByEntityKey(type.getName());
        for (Object item : (Collection<?>) validations) {
            Map<String, Object> settings = new LinkedHashMap<>((Map<String, Object>) item);
            Object instance = newInstance(str(settings.get("class")));
            if (instance instanceof Validation) {
                Validation validation = JSON.parseObject(JSON.toJSONString(settings), ((Validation) instance).getClass());
                settings = validation.createValidate();
                instance = newInstance(str(settings.get("class")));
            }
            AbstractValidator validator = (AbstractValidator) instance;
            validator.initialize(new ValidateContext(type), opName, settings, dataEntities);
            validator.validate();
            validator.getErrors().forEach(result::addErrorInfo);
        }
    }

    /** The bills no error or fatal error of the result names; none when an error names no bill. */
    private static DynamicObject[] withoutErrors(DynamicObject[] objs, OperationResult result) {
        Set<String> refused = new HashSet<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (info.getLevel() == ErrorLevel.Warning) {
                continue;
            }
            if (info.getPkValue() == null) {
                return new DynamicObject[0];
            }
            refused.add(String.valueOf(info.getPkValue()));
        }
        return Arrays.stream(objs).filter(o -> !refused.contains(String.valueOf(o.getPkValue())))
                .toArray(DynamicObject[]::new);
    }

    /** Gives new bills (no primary key yet) their id, so every hook sees it. */
    private static void assignNewIds(MainEntityType type, DynamicObject[] objs) {
        String pkName = type.getPrimaryKey().getName();
        for (DynamicObject obj : objs) {
            Object pk = obj.getPkValue();
            boolean empty = pk == null || pk.toString().isBlank()
                    || (pk instanceof Number && ((Number) pk).longValue() == 0L);
            if (empty) {
                obj.set(pkName, pk instanceof String ? ID.genStringId() : ID.genLongId());
            }
        }
    }

    /**
     * Sets the status the operation gives: its "statusField"/"statusValue" (or "parameter"
     * "statusProp"/"value"); otherwise the bill status field gets B on submit, C on audit, A on
     * unaudit and unsubmit, and A on save when still blank.
     */
    @SuppressWarnings("unchecked")
    private static void setStatus(MainEntityType type, Map<String, Object> opMeta, String opType, DynamicObject[] objs) {
        Map<String, Object> parameter = opMeta.get("parameter") instanceof Map
                ? (Map<String, Object>) opMeta.get("parameter") : Map.of();
        String field = first(str(opMeta.get("statusField")), str(parameter.get("statusProp")));
        String value = first(str(opMeta.get("statusValue")), str(parameter.get("value")));
        if (field.isEmpty() && type instanceof BillEntityType) {
            field = str(((BillEntityType) type).getBillStatus());
        }
        boolean onlyBlank = false;
        if (value.isEmpty()) {
            value = str(DEFAULT_STATUS.get(opType));
            if (value.isEmpty() && "save".equals(opType)) {
                value = BillStatus.A.name();
                onlyBlank = true;
            }
        }
        if (field.isEmpty() || value.isEmpty()) {
            return;
        }
        IDataEntityProperty prop = type.findProperty(field);
        if (prop == null) {
            return;
        }
        for (DynamicObject obj : objs) {
            if (!onlyBlank || str(obj.get(field)).isBlank()) {
                obj.set(field, value);
            }
        }
    }

    private static void putObjs(Map<String, Object> params, DynamicObject[] objs) {
        params.put("objs", objs);
        params.put("dataEntities", objs);
        params.put("ids", Arrays.stream(objs).map(DynamicObject::getPkValue).toArray());
    }

    /** Calls the hook on every facade; false (with the message in the result) when one refuses. */
    private static boolean callAll(List<IEntityLifecycleFacade> facades,
            Function<IEntityLifecycleFacade, FacadeResult> hook, OperationResult result) {
        for (IEntityLifecycleFacade facade : facades) {
            FacadeResult answer = hook.apply(facade);
            if (answer != null && !answer.isSuccess()) {
                fail(result, answer.getMessage() == null ? facade.getClass().getSimpleName() + " refused the operation."
                        : answer.getMessage());
                return false;
            }
        }
        return true;
    }

    private static void quietly(List<IEntityLifecycleFacade> facades, Function<IEntityLifecycleFacade, FacadeResult> hook) {
        for (IEntityLifecycleFacade facade : facades) {
            try {
                hook.apply(facade);
            } catch (RuntimeException e) {
                LOG.error("Facade " + facade.getClass().getName() + " failed", e);
            }
        }
    }

    private static OperationResult finish(OperationResult result, DynamicObject[] objs, List<DynamicObject> done) {
        result.getSuccessPkIds().clear();
        for (DynamicObject obj : done) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        if (!result.getAllErrorOrValidateInfo().isEmpty() || result.getMessage() != null) {
            result.setSuccess(false);
        }
        if (!result.isSuccess() && result.getMessage() == null && done.isEmpty()) {
            StringBuilder msg = new StringBuilder();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                msg.append(msg.length() == 0 ? "" : "\n").append(info.getMessage());
            }
            result.setMessage(msg.toString());
        }
        return result;
    }

    private static void fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Cannot create " + className + ": " + e);
        }
    }

    private static String first(String a, String b) {
        return a.isEmpty() ? b : a;
    }

    private static String str(Object value) {
        return value == null ? "" : value.toString();
    }
}
