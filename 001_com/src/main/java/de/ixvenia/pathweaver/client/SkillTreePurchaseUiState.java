/*
 * The client's side of one tree purchase at a time. A request is built from the displayed tree and
 * may begin only while none is in flight, the screen is open and the tree shown is at least as new
 * as the last committed result. A result is accepted only for the request in flight. An uncertain
 * outcome blocks further purchases until the screen is reopened.
 */
package de.ixvenia.pathweaver.client;

import de.ixvenia.pathweaver.progression.CharacterTreeView;

import java.util.Optional;
import java.util.UUID;

public final class SkillTreePurchaseUiState {
    private Request pending;
    private int containerId = -1;
    private long awaitedRevision = -1L;
    private long observedRevision = -1L;
    private String message = "";
    private boolean blocked;
    private boolean closed;

    public static Request displayed(int containerId, CharacterTreeView tree, String nodeId) {
        return new Request(containerId, UUID.randomUUID(), tree.catalogId(), tree.catalogVersion(), nodeId,
                tree.ranks().rank(nodeId), tree.ownerRevision(), tree.ledger().revision());
    }

    public void observe(Optional<CharacterTreeView> tree) {
        observedRevision = tree.map(CharacterTreeView::ownerRevision).orElse(-1L);
    }

    public boolean canBegin(int menuContainerId, CharacterTreeView tree, String nodeId) {
        return !closed && !blocked && pending == null && nodeId != null
                && (containerId < 0 || containerId == menuContainerId)
                && tree.ownerRevision() >= awaitedRevision && observedRevision >= awaitedRevision;
    }

    public boolean begin(Request request) {
        if (closed || blocked || pending != null || (containerId >= 0 && containerId != request.containerId())) return false;
        containerId = request.containerId();
        pending = request;
        message = "pending";
        return true;
    }

    public void sendFailed() {
        pending = null;
        message = "send_failed";
    }

    /**
     * Accepts the answer to the request in flight. A committed purchase waits for the synced tree to
     * reach the reported revision; an outcome that may or may not have landed blocks.
     */
    public boolean result(int resultContainerId, UUID requestId, String nodeId, String code, long ownerRevision) {
        if (closed || pending == null || resultContainerId != pending.containerId()
                || !pending.requestId().equals(requestId) || !pending.nodeId().equals(nodeId)) return false;
        pending = null;
        message = code;
        if ("committed".equals(code)) awaitedRevision = Math.max(awaitedRevision, ownerRevision);
        if ("unknown_after_commit".equals(code) || "recovery_required".equals(code)) blocked = true;
        return true;
    }

    public boolean blocked() {
        return blocked || closed;
    }

    public String message() {
        return closed ? "reopen_required" : message;
    }

    public boolean hasHistory() {
        return !message.isEmpty();
    }

    public void close() {
        closed = true;
        pending = null;
    }

    public record Request(int containerId, UUID requestId, String catalogId, int catalogVersion, String nodeId,
                          int expectedRank, long expectedOwnerRevision, long expectedLedgerRevision) {}
}
