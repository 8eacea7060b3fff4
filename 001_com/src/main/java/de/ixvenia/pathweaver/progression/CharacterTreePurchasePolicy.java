/*
 * Buying one rank of a skill tree node with one level point. A request names the catalog, the node,
 * the rank and the revisions the client saw; rejection refuses it cheaply when any of these no
 * longer hold or the rank cannot be bought, and prepare builds the next tree with a payment receipt.
 * installationCode classifies the identity readback after the write.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;
import de.ixvenia.pathweaver.progression.tree.SkillTreeNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class CharacterTreePurchasePolicy {
    private CharacterTreePurchasePolicy() {}

    public static Optional<Code> rejection(CharacterTreeOwnerData data, Request request) {
        if (!SkillTreeCatalog.ID.equals(request.catalogId()) || request.catalogVersion() != SkillTreeCatalog.VERSION) {
            return Optional.of(Code.CATALOG_MISMATCH);
        }
        SkillTreeNode node = SkillTreeCatalog.node(request.nodeId()).orElse(null);
        if (node == null) return Optional.of(Code.UNKNOWN_NODE);
        int rank = data.rank(node.id());
        if (request.expectedOwnerRevision() != data.ledger().revision()
                || request.expectedLedgerRevision() != data.ledger().revision() || request.expectedRank() != rank) {
            return Optional.of(Code.STALE);
        }
        if (rank >= node.maxRank()) return Optional.of(Code.MAXIMUM_RANK);
        if (data.rank(node.requiredAttributeId()) < node.requiredAttributeRank(rank)) {
            return Optional.of(Code.PREREQUISITE_UNMET);
        }
        if (data.ledger().availableLevelPoints() < node.cost(rank)) return Optional.of(Code.NOT_ENOUGH_POINTS);
        return Optional.empty();
    }

    public static Decision prepare(CharacterTreeOwnerData data, Request request, UUID receiptId) {
        Optional<Code> rejected = rejection(data, request);
        if (rejected.isPresent()) return new Decision(data, rejected, Optional.empty());
        SkillTreeNode node = SkillTreeCatalog.require(request.nodeId());
        int rank = data.rank(node.id());
        Map<String, Integer> ranks = new LinkedHashMap<>(data.ranks());
        ranks.put(node.id(), rank + 1);
        CharacterTreeOwnerData next = data.withRanks(ranks,
                data.ledger().withSpent(data.ledger().spentLevelPoints() + node.cost(rank)));
        return new Decision(next, Optional.empty(), Optional.of(new Payment(receiptId, node.id(), rank, node.cost(rank))));
    }

    /** COMMITTED only for a current player whose attachment is exactly the installed storage. */
    public static Code installationCode(boolean currentPlayer, CharacterProgressionStorage expected,
                                        CharacterProgressionStorage actual) {
        return currentPlayer && expected == actual ? Code.COMMITTED : Code.UNKNOWN_AFTER_COMMIT;
    }

    public record Request(String catalogId, int catalogVersion, String nodeId, int expectedRank,
                          long expectedOwnerRevision, long expectedLedgerRevision) {}

    public record Payment(UUID receiptId, String nodeId, int previousRank, int points) {}

    public record Decision(CharacterTreeOwnerData state, Optional<Code> rejection, Optional<Payment> payment) {
        public boolean prepared() {
            return rejection.isEmpty() && payment.isPresent();
        }
    }

    /** state is the committed tree or, for a rejection, the unchanged one; empty results carry neither. */
    public record Result(Code code, Optional<CharacterTreeOwnerData> state, Optional<UUID> receiptId) {
        public static Result empty(Code code) {
            return new Result(code, Optional.empty(), Optional.empty());
        }

        public static Result rejected(Code code, CharacterTreeOwnerData unchanged) {
            return new Result(code, Optional.of(unchanged), Optional.empty());
        }

        public static Result committed(CharacterTreeOwnerData state, UUID receiptId) {
            return new Result(Code.COMMITTED, Optional.of(state), Optional.of(receiptId));
        }
    }

    public enum Code {
        COMMITTED,
        UNAVAILABLE,
        RECOVERY_REQUIRED,
        REENTRANT,
        CATALOG_MISMATCH,
        UNKNOWN_NODE,
        STALE,
        MAXIMUM_RANK,
        PREREQUISITE_UNMET,
        NOT_ENOUGH_POINTS,
        FAILED_BEFORE_COMMIT,
        UNKNOWN_AFTER_COMMIT
    }
}
