/*
 * Prepares the score rows to commit by filling SrcScoreContext from the score_entry grid. process
 * calls prepareCommitData, which keeps rows whose bizstatus is in the context's task statuses and
 * whose scorerscored flag is set. When getSelectSrcentryIds returns a set, the rows are further
 * limited to that set. Rows whose task already has bizstatus "D" in the database are then dropped.
 * The project ids, task ids, a map keyed by detailid and a count message are stored in the
 * context. If no row passes the first filter, the commit is marked failed and no query runs.
 */
package kd.scm.src.common.score.result;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.score.SrcScoreContext;

/**
 * Holds no instance state, so each call works only on the context passed in.
 */
public class SrcScoreHandlePrepare implements ISrcScoreHandlePrepare{

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcScoreContext context) {
        // 准备提交的参数
        prepareCommitData(context);
    }

    protected void prepareCommitData(SrcScoreContext context) {
        DynamicObjectCollection rows = context.getView().getModel().getEntryEntity("score_entry");
        List<DynamicObject> scoreList = null;
        // 是否仅提交界面选中的专家记录
        Set<Long> selectSrcentryIds = getSelectSrcentryIds(context);
        // A null set means no selection filter applies, while an empty set lets no row through and
        // leads to the failure message below.
        if (null == selectSrcentryIds) {
            // 仅需要已评标数据
            scoreList = rows.stream()
                    .filter(e -> context.getScoreTaskStatus().contains(e.getString("bizstatus")) && e.getBoolean("scorerscored"))
                    .collect(Collectors.toList());
        }else {
            scoreList = rows.stream()
                    .filter(e -> context.getScoreTaskStatus().contains(e.getString("bizstatus")) && e.getBoolean("scorerscored")
                            && selectSrcentryIds.contains(e.getLong("detailid")))
                    .collect(Collectors.toList());
        }
        
        // Collectors.toList never yields null here, so in practice this check catches the empty
        // case.
        if(null == scoreList || scoreList.size() == 0){
            context.setCommitSucced(false);
            context.setCommitMessage(ResManager.loadKDString("没有符合条件的评分记录，或未选中记录，不需要提交。",
                    "SrcScoreHandlePrepare_2", "scm-src-common"));
            return;
        }
        
        //已入库的评审任务也排除
        String entityName = context.isEvaluate() ? "src_evaluatetask" : "src_scoretask";
        Set<Long> oldScoreTaskSet = scoreList.stream().map(e->e.getLong("billid")).collect(Collectors.toSet());

        String selectFields = DynamicObjectUtil.getSelectfields(entityName, false);
        QFilter qfilter = new QFilter("id", "in", oldScoreTaskSet);
        qfilter.and("bizstatus", "=", "D");
        // Only tasks among the collected billids that also have bizstatus "D" come back, and their
        // ids form storedScoreTaskSet.
        DynamicObject[] scoreTaskObjs = BusinessDataServiceHelper.load(entityName, selectFields, qfilter.toArray());
        Set<Long> storedScoreTaskSet = new HashSet<>(scoreList.size());
        for(DynamicObject obj : scoreTaskObjs){
            storedScoreTaskSet.add(obj.getLong("id"));
        }
        
        List<DynamicObject> latestScoreList = new ArrayList<>(scoreList.size());
        // For example, with rows whose billids are 1, 1 and 2, and task 2 stored with status "D",
        // only the two rows of task 1 remain.
        for(DynamicObject score : scoreList){
            if(!storedScoreTaskSet.contains(score.getLong("billid"))){
                latestScoreList.add(score);
            }
        }

        // If every row was dropped above, these sets and the map below are empty, the count
        // message reads 0, and commit success is not set to false here.
        Set<Long> projectSet = latestScoreList.stream().map(e->e.getLong("bidbillid")).collect(Collectors.toSet());
        context.setProjectSet(projectSet);

        // 需要提交的评估任务单id
        Set<Long> scoreTaskSet = latestScoreList.stream().map(e->e.getLong("billid")).collect(Collectors.toSet());
        context.setScoreTaskSet(scoreTaskSet);

        //同一评审任务、同一专家，通过detailid分组
        Map<String, DynamicObject> scoreDetailMap = latestScoreList.stream()
                .collect(Collectors.groupingBy(e-> e.getString("detailid"), 
                        Collectors.collectingAndThen(Collectors.toList(), value->value.get(0))));
        context.setScoreDetailMap(scoreDetailMap);

        context.setCommitMessage(String.format(ResManager.loadKDString("已提交的记录数：%1$s","SrcScoreHandlePrepare_1", "scm-src-common"), scoreDetailMap.size()));
    }
    public Set<Long> getSelectSrcentryIds(SrcScoreContext context){
        // When the parameter has no value, "0" is used; "0" means all rows are submitted without a
        // selection filter.
        String submittype = PdsCommonUtils.object2String(ParamUtil.getParamObj("0DUM2+6E41IA", "score_submittype"),"0");
        if("0".equals(submittype)) {
            //全部提交
            return null;
        }
        Set<Long> selectSrcentryIds = new HashSet<Long>(32);
        // With no rows in the grid, an empty set is returned, so no row can pass the filter.
        if (context.getView().getModel().getEntryRowCount("score_entry") == 0) {
            //没有专家
            return selectSrcentryIds;
        }
        EntryGrid grid = (EntryGrid)context.getView().getControl("score_entry");
        // Selected grid row indexes are turned into the detailid values of those rows.
        int[] selectRows = grid.getSelectRows();
        for (int index : selectRows) {
            DynamicObject row = context.getView().getModel().getEntryRowEntity("score_entry", index);
            selectSrcentryIds.add(row.getLong("detailid"));
        }
        return selectSrcentryIds;
    }

}
