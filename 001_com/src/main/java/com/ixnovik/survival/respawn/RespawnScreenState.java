/*
 * Client-side state machine behind the respawn screen buttons. It is driven by tick() once per
 * tick, acceptOffer when an offer arrives, press on a button click and completed() when the
 * respawn finishes. phase() derives the state afresh on each call from ticks, offer, the sent
 * choice and two flags. bedEnabled, bagEnabled, press and messageKey all read it.
 */
package com.ixnovik.survival.respawn;

/**
 * Client-side state of the respawn screen: waits for an offer, tracks the sent choice and allows one
 * native-respawn fallback after the timeout.
 */
public final class RespawnScreenState {
    /**
     * Both buttons stay disabled for the first 20 ticks.
     */
    public static final int READY_DELAY = 20;
    public static final int OFFER_TIMEOUT = 100;
    public static final int ANSWER_TIMEOUT = 100;

    public enum Offer {
        NONE,
        READY,
        NO_BAG,
        NO_SAFE_POINT
    }

    public enum Phase {
        WAITING_OFFER,
        OFFERED,
        CHOICE_SENT,
        NO_ANSWER,
        FALLBACK_SENT,
        COMPLETED
    }

    public enum Action {
        NONE,
        SEND_CHOICE,
        NATIVE_RESPAWN
    }

    private int ticks;
    private Offer offer = Offer.NONE;
    private RespawnChoice sent;
    private int sentAt = -1;
    private boolean fallbackUsed;
    private boolean completed;

    public void tick() {
        // The counter stops at Integer.MAX_VALUE, so ticks - sentAt cannot turn negative through
        // overflow.
        if (ticks < Integer.MAX_VALUE) {
            ticks++;
        }
    }

    public int ticks() {
        return ticks;
    }

    /**
     * Only the first real offer is kept, and only before any choice, fallback or completion.
     */
    public boolean acceptOffer(final Offer value) {
        if (value == null || value == Offer.NONE || offer != Offer.NONE || sent != null || fallbackUsed
                || completed) {
            return false;
        }
        offer = value;
        return true;
    }

    public Offer offer() {
        return offer;
    }

    public RespawnChoice sentChoice() {
        return sent;
    }

    public Phase phase() {
        if (completed) {
            return Phase.COMPLETED;
        }
        if (fallbackUsed) {
            return Phase.FALLBACK_SENT;
        }
        if (sent != null) {
            // Example: a choice sent at tick 30 stays CHOICE_SENT until tick 130 and then becomes
            // NO_ANSWER, which re-enables the bed fallback.
            return ticks - sentAt >= ANSWER_TIMEOUT ? Phase.NO_ANSWER : Phase.CHOICE_SENT;
        }
        // Without an offer only the bed fallback is possible; once an offer arrived, choices are sent instead.
        return offer == Offer.NONE ? Phase.WAITING_OFFER : Phase.OFFERED;
    }

    public boolean bedEnabled() {
        if (ticks < READY_DELAY) {
            return false;
        }
        return switch (phase()) {
            case OFFERED, NO_ANSWER -> true;
            // With no offer yet, the bed button opens at tick 100, and then only as a native
            // respawn.
            case WAITING_OFFER -> ticks >= OFFER_TIMEOUT;
            case CHOICE_SENT, FALLBACK_SENT, COMPLETED -> false;
        };
    }

    public boolean bagEnabled() {
        return ticks >= READY_DELAY && phase() == Phase.OFFERED && offer == Offer.READY;
    }

    public Action press(final RespawnChoice choice) {
        if (choice == null) {
            return Action.NONE;
        }
        final Phase current = phase();
        if (current == Phase.OFFERED) {
            final boolean enabled = choice == RespawnChoice.BED ? bedEnabled() : bagEnabled();
            if (!enabled) {
                return Action.NONE;
            }
            // Recording sent moves the phase to CHOICE_SENT, so further presses return NONE until
            // the answer timeout.
            sent = choice;
            sentAt = ticks;
            return Action.SEND_CHOICE;
        }
        if ((current == Phase.WAITING_OFFER || current == Phase.NO_ANSWER)
                && choice == RespawnChoice.BED && bedEnabled()) {
            // fallbackUsed is never reset, so a native respawn is requested at most once.
            fallbackUsed = true;
            return Action.NATIVE_RESPAWN;
        }
        return Action.NONE;
    }

    public void completed() {
        completed = true;
    }

    public String messageKey() {
        return switch (phase()) {
            case WAITING_OFFER -> "waiting";
            // OFFERED always has a non-NONE offer because acceptOffer rejects NONE; the NONE case
            // only keeps the switch exhaustive.
            case OFFERED -> switch (offer) {
                case NONE -> "waiting";
                case NO_BAG -> "no_bag";
                case NO_SAFE_POINT -> "no_safe_point";
                case READY -> "distance";
            };
            case CHOICE_SENT -> sent == RespawnChoice.RECOVERY ? "sent_bag" : "sent_bed";
            case NO_ANSWER -> "no_answer";
            case FALLBACK_SENT -> "fallback_sent";
            case COMPLETED -> "completed";
        };
    }
}
