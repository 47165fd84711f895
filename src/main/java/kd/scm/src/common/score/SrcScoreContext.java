package kd.scm.src.common.score;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * What a score or evaluation submit hands from one handler to the next: the score form, the task
 * statuses that may be submitted, and the commit data and result the handlers fill.
 */
public class SrcScoreContext {

    private IFormView view;
    /**
     * This holds the task statuses a submit accepts. Tasks in any other status are not
     * submittable.
     */
    private Collection<String> scoreTaskStatus;
    private boolean evaluate;
    /**
     * This starts true, so a handler only clears it, and sets the commit message, on failure.
     */
    private boolean commitSucced = true;
    private String commitMessage;
    /**
     * The sets and the map below stay null until a prepare handler fills them.
     */
    private Set<Long> projectSet;
    private Set<Long> scoreTaskSet;
    private Map<String, DynamicObject> scoreDetailMap;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public Collection<String> getScoreTaskStatus() {
        return scoreTaskStatus;
    }

    public void setScoreTaskStatus(Collection<String> scoreTaskStatus) {
        this.scoreTaskStatus = scoreTaskStatus;
    }

    /** True for an evaluation (src_evaluatetask), false for scoring (src_scoretask). */
    public boolean isEvaluate() {
        return evaluate;
    }

    public void setEvaluate(boolean evaluate) {
        this.evaluate = evaluate;
    }

    public boolean isCommitSucced() {
        return commitSucced;
    }

    public void setCommitSucced(boolean commitSucced) {
        this.commitSucced = commitSucced;
    }

    public String getCommitMessage() {
        return commitMessage;
    }

    public void setCommitMessage(String commitMessage) {
        this.commitMessage = commitMessage;
    }

    public Set<Long> getProjectSet() {
        return projectSet;
    }

    public void setProjectSet(Set<Long> projectSet) {
        this.projectSet = projectSet;
    }

    public Set<Long> getScoreTaskSet() {
        return scoreTaskSet;
    }

    public void setScoreTaskSet(Set<Long> scoreTaskSet) {
        this.scoreTaskSet = scoreTaskSet;
    }

    public Map<String, DynamicObject> getScoreDetailMap() {
        return scoreDetailMap;
    }

    public void setScoreDetailMap(Map<String, DynamicObject> scoreDetailMap) {
        this.scoreDetailMap = scoreDetailMap;
    }
}
