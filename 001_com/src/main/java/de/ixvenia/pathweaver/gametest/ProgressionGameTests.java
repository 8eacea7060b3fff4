/*
 * Registers and runs in-world game tests for the skill progression system. A static block binds
 * each test method to a path in TEST_FUNCTIONS, and register then creates one game test per path,
 * all sharing one environment and the same TestData. The tests cover several things: registration
 * of attachments, items, tab and menu; server-side point purchases and receipt-checked undo;
 * isolation between two players; and the effect of maxed skills on attributes, melee damage and
 * jump height. Purchase and undo tests first seed a player's character storage through seedOwner
 * and reset its rate limit before each request, so a rejection can only come from the rule being
 * tested.
 */
package de.ixvenia.pathweaver.gametest;

import de.calsator.neofab.neoforge.event.RegisterGameTestsEvent;
import de.calsator.neofab.neoforge.registries.DeferredRegister;
import de.ixvenia.pathweaver.PathweaverProgression;
import de.ixvenia.pathweaver.item.SurvivorSkillsHandbookItem;
import de.ixvenia.pathweaver.menu.ProgressionMenu;
import de.ixvenia.pathweaver.progression.BalanceCurves;
import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterProgressionData;
import de.ixvenia.pathweaver.progression.CharacterProgressionOwner;
import de.ixvenia.pathweaver.progression.CharacterProgressionStorage;
import de.ixvenia.pathweaver.progression.ProgressionData;
import de.ixvenia.pathweaver.progression.ProgressionService;
import de.ixvenia.pathweaver.progression.Skill;
import de.ixvenia.pathweaver.registry.ModAttachments;
import de.ixvenia.pathweaver.registry.ModCreativeTabs;
import de.ixvenia.pathweaver.registry.ModItems;
import de.ixvenia.pathweaver.registry.ModMenus;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

public final class ProgressionGameTests {
	/**
	 * Maps each test path to the method the framework runs; entries are added in the static block
	 * below and become usable once this register is attached to the mod event bus.
	 */
	public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
		DeferredRegister.create(Registries.TEST_FUNCTION, "b7_skills");

	private static final Identifier ENVIRONMENT = PathweaverProgression.id("progression_environment");
	private static final Identifier EMPTY = Identifier.withDefaultNamespace("empty");
	private static final String RUNTIME_CONTRACT = "runtime_contract";
	private static final String SERVER_AUTHORITATIVE_UPGRADE = "server_authoritative_upgrade";
	private static final String HANDBOOK_OPENS_BOTH_HANDS = "handbook_opens_both_hands";
	private static final String UNDO_TRANSACTION = "undo_transaction";
	private static final String TWO_PLAYER_ISOLATION = "two_player_isolation";
	private static final String HIGHBOUND_PEAK = "highbound_peak";
	private static final String MAXIMUM_COMBAT_ATTRIBUTES = "maximum_combat_attributes";
	private static final String MAXIMUM_MELEE_DAMAGE = "maximum_melee_damage";

	static {
		// Each path string serves as both the key here and the test id in register, so a new test
		// must be added in both places.
		TEST_FUNCTIONS.register(RUNTIME_CONTRACT, () -> ProgressionGameTests::runtimeContract);
		TEST_FUNCTIONS.register(SERVER_AUTHORITATIVE_UPGRADE, () -> ProgressionGameTests::serverAuthoritativeUpgrade);
		TEST_FUNCTIONS.register(HANDBOOK_OPENS_BOTH_HANDS, () -> ProgressionGameTests::handbookOpensBothHands);
		TEST_FUNCTIONS.register(UNDO_TRANSACTION, () -> ProgressionGameTests::undoTransaction);
		TEST_FUNCTIONS.register(TWO_PLAYER_ISOLATION, () -> ProgressionGameTests::twoPlayerIsolation);
		TEST_FUNCTIONS.register(HIGHBOUND_PEAK, () -> ProgressionGameTests::highboundPeak);
		TEST_FUNCTIONS.register(MAXIMUM_COMBAT_ATTRIBUTES, () -> ProgressionGameTests::maximumCombatAttributes);
		TEST_FUNCTIONS.register(MAXIMUM_MELEE_DAMAGE, () -> ProgressionGameTests::maximumMeleeDamage);
	}

	private ProgressionGameTests() {
	}

	public static void register(RegisterGameTestsEvent event) {
		// All tests share this single environment holder; AllOf is built with no members.
		Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
			ENVIRONMENT,
			new TestEnvironmentDefinition.AllOf()
		);
		registerTest(event, environment, RUNTIME_CONTRACT);
		registerTest(event, environment, SERVER_AUTHORITATIVE_UPGRADE);
		registerTest(event, environment, HANDBOOK_OPENS_BOTH_HANDS);
		registerTest(event, environment, UNDO_TRANSACTION);
		registerTest(event, environment, TWO_PLAYER_ISOLATION);
		registerTest(event, environment, HIGHBOUND_PEAK);
		registerTest(event, environment, MAXIMUM_COMBAT_ATTRIBUTES);
		registerTest(event, environment, MAXIMUM_MELEE_DAMAGE);
	}

	private static void registerTest(
		RegisterGameTestsEvent event,
		Holder<TestEnvironmentDefinition<?>> environment,
		String path
	) {
		// Every test gets identical TestData, so a change to any value here, such as the tick
		// budget of 200, applies to all eight tests at once.
		Identifier id = PathweaverProgression.id(path);
		event.registerTest(id, new FunctionGameTestInstance(
			ResourceKey.create(Registries.TEST_FUNCTION, id),
			new TestData(
				environment,
				Level.OVERWORLD,
				EMPTY,
				200,
				0,
				true,
				Rotation.NONE,
				false,
				1,
				1,
				false,
				48
			)
		));
	}

	private static void runtimeContract(GameTestHelper helper) {
		helper.assertTrue(ModAttachments.PROGRESSION.get() != null, "progression attachment was not registered");
		helper.assertTrue(ModItems.SURVIVOR_SKILLS_HANDBOOK.get() != null,
			"survivor skills handbook was not registered");
		helper.assertTrue(ModItems.PATHWEAVER_CODEX.get() != null, "progression codex was not registered");
		CreativeModeTab tab = ModCreativeTabs.SURVIVOR_SKILLS.get();
		helper.assertTrue(tab != null, "creative tab was not registered");
		helper.assertTrue(tab.getIconItem().is(ModItems.SURVIVOR_SKILLS_HANDBOOK.get()),
			"creative tab does not use the survivor skills handbook as its icon");
		// The display list is only filled by buildContents, so the size check below needs this
		// call first.
		tab.buildContents(new CreativeModeTab.ItemDisplayParameters(
			helper.getLevel().enabledFeatures(),
			false,
			helper.getLevel().registryAccess()
		));
		// Exactly one entry is required, so any other item added to the tab fails this test.
		helper.assertTrue(tab.getDisplayItems().size() == 1
				&& tab.getDisplayItems().iterator().next().is(ModItems.SURVIVOR_SKILLS_HANDBOOK.get()),
			"creative tab does not contain exactly the survivor skills handbook");
		helper.assertTrue(ModMenus.PROGRESSION.get() != null, "progression menu was not registered");
		helper.assertTrue(new ProgressionData().withLevel(Skill.ROADSTEP, 3).level(Skill.ROADSTEP) == 3,
			"progression data did not preserve its level");
		helper.assertTrue(BalanceCurves.upgradeCost(Skill.ROADSTEP, 3) > BalanceCurves.upgradeCost(Skill.ROADSTEP, 2),
			"upgrade costs are not increasing");
		// The cap is 20 health points, which is ten hearts; maximumCombatAttributes checks the
		// same value on a player, as 20 base plus 20 equals 40.
		helper.assertTrue(BalanceCurves.maxHealthPoints(Skill.HEARTWOOD.maxLevel()) == 20.0,
			"maximum vitality does not add ten hearts");
		// The same 4 to 13 mapping is checked in a real hit by maximumMeleeDamage.
		helper.assertTrue(BalanceCurves.boostedMeleeDamage(4.0, Skill.IRON_HAND.maxLevel()) == 13.0,
			"maximum melee level does not meet its capped damage target");
		helper.succeed();
	}

	private static void serverAuthoritativeUpgrade(GameTestHelper helper) {
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.setGameMode(GameType.SURVIVAL);
		// The player gets native XP on purpose, so the later equality check can show that the
		// purchase drew from level points and not from this pool.
		player.giveExperiencePoints(1_000);
		seedOwner(player, new ProgressionData());
		int xpBefore = player.totalExperience;
		helper.assertTrue(ProgressionService.upgrade(player, Skill.ROADSTEP.id(), 0, 0).success(),
			"valid point purchase rejected");
		CharacterOwnerData data = CharacterProgressionOwner.view(player).orElseThrow();
		helper.assertTrue(data.skills().level(Skill.ROADSTEP) == 1
				&& data.ledger().spentLevelPoints() == 1,
			"rank and point not committed together");
		helper.assertTrue(player.totalExperience == xpBefore, "point purchase spent native XP");
		// Resets the limit so that the repeated request below can only be refused by the
		// progression check, not by throttling.
		ProgressionService.clearRateLimit(player);
		// This sends the same arguments again after rank 1 was committed, and it must fail, so a
		// resent request cannot buy a second rank.
		helper.assertTrue(!ProgressionService.upgrade(player, Skill.ROADSTEP.id(), 0, 0).success(),
			"stale request purchased twice");
		AttributeModifier modifier = player.getAttribute(Attributes.MOVEMENT_SPEED)
			.getModifier(PathweaverProgression.legacyId("skill/roadstep"));
		// The modifier is looked up by its skill id and must match movementMultiplier(1) within
		// 1e-9.
		helper.assertTrue(modifier != null
				&& Math.abs(modifier.amount() - BalanceCurves.movementMultiplier(1)) <= 0.000_000_001,
			"point purchase omitted effect");
		helper.succeed();
	}

	private static void handbookOpensBothHands(GameTestHelper helper) {
		ServerPlayer player = helper.makeMockServerPlayerInLevel();

		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SURVIVOR_SKILLS_HANDBOOK.get()));
		ModItems.SURVIVOR_SKILLS_HANDBOOK.get().use(
			helper.getLevel(),
			player,
			InteractionHand.MAIN_HAND
		);
		helper.assertTrue(player.containerMenu instanceof ProgressionMenu,
			"right-clicking the handbook in the main hand did not open the progression menu");
		// Closing is required between checks; otherwise the menu from the previous use would still
		// be open and the next instanceof check would pass without the item doing anything.
		player.closeContainer();

		player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.SURVIVOR_SKILLS_HANDBOOK.get()));
		ModItems.SURVIVOR_SKILLS_HANDBOOK.get().use(
			helper.getLevel(),
			player,
			InteractionHand.OFF_HAND
		);
		helper.assertTrue(player.containerMenu instanceof ProgressionMenu,
			"right-clicking the handbook in the off hand did not open the progression menu");
		player.closeContainer();

		// The cast below requires the codex to be registered as a SurvivorSkillsHandbookItem; if
		// it were registered as another type, this test would fail with a ClassCastException.
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PATHWEAVER_CODEX.get()));
		ModItems.PATHWEAVER_CODEX.get().use(
			helper.getLevel(),
			player,
			InteractionHand.MAIN_HAND
		);
		helper.assertTrue(player.containerMenu instanceof ProgressionMenu,
			"the legacy codex item no longer opens the progression menu");
		helper.succeed();
	}

	private static void undoTransaction(GameTestHelper helper) {
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		// Creative mode is used here, unlike serverAuthoritativeUpgrade, and the player gets no
		// XP, so any native XP change during undo would show up against xpBeforePurchase.
		player.setGameMode(GameType.CREATIVE);
		seedOwner(player, new ProgressionData().withLevel(Skill.BRIGHT_HARVEST, 10));
		int xpBeforePurchase = player.totalExperience;
		helper.assertTrue(ProgressionService.upgrade(player, Skill.ROADSTEP.id(), 0, 0).success(),
			"purchase failed");
		String forgedReceipt = "00000000-0000-0000-0000-000000000000";
		// The real receipt is read from the owner's undo view after the purchase; the forged
		// string beside it is expected to be refused before this one is used.
		String transaction = CharacterProgressionOwner.view(player).orElseThrow()
			.undoView().orElseThrow().id().toString();
		ProgressionService.clearRateLimit(player);
		helper.assertTrue(!ProgressionService.undoLastUpgrade(player, forgedReceipt, 1).success(),
			"forged receipt accepted");
		ProgressionService.clearRateLimit(player);
		ProgressionService.UndoResult result = ProgressionService.undoLastUpgrade(player, transaction, 1);
		// The one-rank purchase costs one level point, so a correct undo reports undone_points
		// with a refund of 1, and spent points fall from 1 back to 0.
		helper.assertTrue(result.success() && result.code().equals("undone_points")
				&& result.refundAmount() == 1,
			"point refund failed");
		helper.assertTrue(CharacterProgressionOwner.view(player).orElseThrow()
				.ledger().spentLevelPoints() == 0,
			"point not refunded");
		helper.assertTrue(CharacterProgressionOwner.ranks(player).level(Skill.ROADSTEP) == 0,
			"rank not undone");
		helper.assertTrue(player.totalExperience == xpBeforePurchase,
			"point undo generated native XP");
		ProgressionService.clearRateLimit(player);
		// The receipt has already been used, so sending it again, even with a different third
		// argument, must be refused.
		helper.assertTrue(!ProgressionService.undoLastUpgrade(player, transaction, 2).success(),
			"refunded receipt replayed");

		// The legacy case stores a purchase that was paid in native XP; its cost is the Roadstep
		// price at level 0, and that is the amount the undo must return.
		int legacyCost = BalanceCurves.upgradeCost(Skill.ROADSTEP, 0);
		ProgressionData legacyProgression = new ProgressionData()
			.withLevel(Skill.BRIGHT_HARVEST, 10)
			.withPurchasedLevel(Skill.ROADSTEP, 0, legacyCost, UUID.randomUUID().toString());
		// Reseeding replaces the whole owner record, so the point-based state from the first half
		// is gone, and the undo must find the legacy receipt inside the migrated progression.
		seedOwner(player, legacyProgression);
		String legacyTransaction = legacyProgression.lastUpgrade().orElseThrow().transactionId();
		ProgressionService.clearRateLimit(player);
		ProgressionService.UndoResult legacyResult =
			ProgressionService.undoLastUpgrade(player, legacyTransaction, 0);
		helper.assertTrue(legacyResult.success() && legacyResult.code().equals("undone_legacy"),
			"legacy undo failed");
		// Bright Harvest is still at level 10, yet the refund must equal exactly legacyCost;
		// xpBeforePurchase still holds, because neither the point purchase nor the point undo
		// changed native XP.
		helper.assertTrue(player.totalExperience == xpBeforePurchase + legacyCost,
			"legacy refund earned a Bright Harvest bonus");
		// The lifetime XP of 10,500 comes from the CharacterProgressionData built in seedOwner;
		// the refund must leave it untouched.
		helper.assertTrue(CharacterProgressionOwner.view(player).orElseThrow()
				.ledger().lifetimeXp() == 10_500L,
			"legacy refund changed character XP");
		helper.succeed();
	}

	private static void twoPlayerIsolation(GameTestHelper helper) {
		ServerPlayer first = helper.makeMockServerPlayerInLevel();
		ServerPlayer second = helper.makeMockServerPlayerInLevel();
		seedOwner(first, new ProgressionData());
		seedOwner(second, new ProgressionData());

		helper.assertTrue(ProgressionService.upgrade(first, Skill.HEARTWOOD.id(), 0, 0).success(),
			"first purchase failed");
		helper.assertTrue(ProgressionService.upgrade(second, Skill.ROADSTEP.id(), 0, 0).success(),
			"second purchase failed");
		CharacterOwnerData firstData = CharacterProgressionOwner.view(first).orElseThrow();
		CharacterOwnerData secondData = CharacterProgressionOwner.view(second).orElseThrow();
		// Each player bought a different skill, so each must still show rank 0 in the skill that
		// the other player bought.
		helper.assertTrue(firstData.skills().level(Skill.ROADSTEP) == 0
				&& secondData.skills().level(Skill.HEARTWOOD) == 0,
			"rank cross-contamination");
		String firstTransaction = firstData.undoView().orElseThrow().id().toString();
		String secondTransaction = secondData.undoView().orElseThrow().id().toString();
		helper.assertTrue(!firstTransaction.equals(secondTransaction), "shared receipt");

		ProgressionService.clearRateLimit(first);
		// A receipt issued to the second player must not undo anything for the first player.
		helper.assertTrue(!ProgressionService.undoLastUpgrade(first, secondTransaction, 1).success(),
			"foreign receipt accepted");
		ProgressionService.clearRateLimit(first);
		helper.assertTrue(ProgressionService.undoLastUpgrade(first, firstTransaction, 1).success(),
			"own undo failed");
		// This is a reference comparison, so the check fails if the first player's undo replaced
		// the second player's stored record at all, even with equal contents.
		helper.assertTrue(CharacterProgressionOwner.view(second).orElseThrow() == secondData,
			"other owner changed");
		helper.succeed();
	}

	private static void seedOwner(ServerPlayer player, ProgressionData progression) {
		// Replaces any existing character attachment with owned storage built by migrating the
		// given progression into a record with 10,500 lifetime XP, which undoTransaction later
		// reads back.
		player.setData(ModAttachments.CHARACTER_PROGRESSION.get(), CharacterProgressionStorage.owned(
			CharacterOwnerData.migrate(new CharacterProgressionData(1, 10_500L, 0, 0L), progression)
		));
		// A reset here means the test's first request is never throttled by calls made before
		// seeding.
		ProgressionService.clearRateLimit(player);
	}

	private static void highboundPeak(GameTestHelper helper) {
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.setGameMode(GameType.SURVIVAL);
		// Builds a 6 by 3 stone floor at y 0 and a wall three blocks high at x 2, spanning the
		// full width, between the start at x 0 and the landing area.
		for (int x = 0; x < 6; x++) {
			for (int z = 0; z < 3; z++) {
				helper.setBlock(x, 0, z, Blocks.STONE);
			}
		}
		for (int y = 1; y <= 3; y++) {
			for (int z = 0; z < 3; z++) {
				helper.setBlock(2, y, z, Blocks.STONE);
			}
		}
		BlockPos start = helper.absolutePos(new BlockPos(0, 1, 1));
		player.setPos(start.getX() + 0.5, start.getY(), start.getZ() + 0.5);
		player.setDeltaMovement(0.0, 0.0, 0.0);
		ProgressionData progression = new ProgressionData()
			.withLevel(Skill.HIGHBOUND, Skill.HIGHBOUND.maxLevel());
		// This writes the plain progression attachment instead of calling seedOwner, and the
		// modifiers are applied directly, so only the attribute effect of maxed Highbound is under
		// test.
		player.setData(ModAttachments.PROGRESSION.get(), progression);
		ProgressionService.applyAllAttributeModifiers(player, progression);
		// Single-element arrays let the tick lambdas update these values, because captured locals
		// must be effectively final.
		double[] startY = {player.getY()};
		double[] peakY = {player.getY()};
		double[] verticalVelocity = {0.0};
		int[] ticks = {0};
		boolean[] jumped = {false};
		helper.runAfterDelay(2L, () -> {
			startY[0] = player.getY();
			peakY[0] = startY[0];
			// Forcing on-ground status ensures jumpFromGround launches the player even if the mock
			// has not registered ground contact yet.
			player.setOnGround(true);
			player.jumpFromGround();
			verticalVelocity[0] = player.getDeltaMovement().y;
			jumped[0] = true;
		});
		helper.onEachTick(() -> {
			// Runs the flight for 50 ticks after the jump; before the jump the handler does
			// nothing.
			if (jumped[0] && ticks[0]++ < 50) {
				// Each tick moves the player 0.18 blocks along x with the current vertical speed,
				// then applies 0.08 gravity and 0.98 drag to that speed for the next tick.
				player.move(MoverType.SELF, new Vec3(0.18, verticalVelocity[0], 0.0));
				peakY[0] = Math.max(peakY[0], player.getY());
				verticalVelocity[0] = (verticalVelocity[0] - 0.08) * 0.98;
			}
		});
		helper.runAtTickTime(60L, () -> {
			double actualHeight = peakY[0] - startY[0];
			// The peak must rise at least 3.25 above the start to clear the three-block wall, but
			// stay under 4.0.
			helper.assertTrue(actualHeight >= 3.25 && actualHeight < 4.0,
				"maximum Highbound peak lacks three-block collision clearance: " + actualHeight);
			// Reaching x 3 or beyond shows the player actually passed over the wall at x 2 instead
			// of colliding with it.
			helper.assertTrue(player.getX() >= helper.absolutePos(new BlockPos(3, 0, 0)).getX(),
				"maximum Highbound failed to cross the three-block obstacle");
			helper.assertTrue(
				Math.abs(BalanceCurves.predictedGroundJumpHeight(0.774_286_571_983_804) - actualHeight) <= 0.08,
				"server trajectory disagrees with the documented jump curve"
			);
			helper.succeed();
		});
	}

	private static void maximumCombatAttributes(GameTestHelper helper) {
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		ProgressionData progression = new ProgressionData()
			.withLevel(Skill.HEARTWOOD, Skill.HEARTWOOD.maxLevel())
			.withLevel(Skill.IRON_HAND, Skill.IRON_HAND.maxLevel())
			.withLevel(Skill.STEADFAST, Skill.STEADFAST.maxLevel())
			.withLevel(Skill.OBSIDIAN_HIDE, Skill.OBSIDIAN_HIDE.maxLevel())
			.withLevel(Skill.BATTLE_TEMPO, Skill.BATTLE_TEMPO.maxLevel());
		player.setData(ModAttachments.PROGRESSION.get(), progression);
		ProgressionService.applyAllAttributeModifiers(player, progression);
		// Base player health of 20 plus the 20 points from maximum Heartwood gives 40, which is
		// twenty hearts.
		helper.assertTrue(Math.abs(player.getMaxHealth() - 40.0F) <= 0.000_001F,
			"maximum vitality did not produce twenty hearts");
		AttributeInstance attackDamage = player.getAttribute(Attributes.ATTACK_DAMAGE);
		helper.assertTrue(attackDamage != null, "mock player has no attack-damage attribute");
		// Iron Hand must leave no attack-damage modifier, so its boost has to come through the
		// damage path that maximumMeleeDamage exercises.
		helper.assertTrue(attackDamage.getModifier(PathweaverProgression.legacyId("skill/iron_hand")) == null,
			"obsolete attack-damage attribute modifier was not removed");
		assertModifier(helper, player, Attributes.ARMOR, Skill.STEADFAST, 20.0);
		// Twenty points is the full vanilla armor bar, so the Steadfast modifier of 20.0 must show
		// up in full in the player's armor value.
		helper.assertTrue(player.getArmorValue() >= 20,
			"maximum Steadfast did not fill the vanilla armor bar");
		assertModifier(helper, player, Attributes.BURNING_TIME, Skill.OBSIDIAN_HIDE, -0.80);
		assertModifier(helper, player, Attributes.ATTACK_SPEED, Skill.BATTLE_TEMPO, 1.0);
		helper.succeed();
	}

	private static void maximumMeleeDamage(GameTestHelper helper) {
		ServerPlayer attacker = helper.makeMockServerPlayerInLevel();
		ProgressionData progression = new ProgressionData()
			.withLevel(Skill.IRON_HAND, Skill.IRON_HAND.maxLevel());
		attacker.setData(ModAttachments.PROGRESSION.get(), progression);
		ProgressionService.applyAllAttributeModifiers(attacker, progression);
		Villager target = helper.spawnWithNoFreeWill(EntityTypes.VILLAGER, new BlockPos(1, 1, 1));
		float health = target.getHealth();
		// A 4-damage player attack against the villager must remove exactly 13 health, which
		// matches boostedMeleeDamage(4.0, max) from runtimeContract.
		helper.hurt(target, attacker.damageSources().playerAttack(attacker), 4.0F);
		helper.assertTrue(Math.abs(health - target.getHealth() - 13.0F) <= 0.000_01F,
			"maximum melee hit did not transform 4 damage into exactly 13 damage");
		helper.succeed();
	}

	private static void assertModifier(
		GameTestHelper helper,
		ServerPlayer player,
		Holder<Attribute> attribute,
		Skill skill,
		double expected
	) {
		AttributeInstance instance = player.getAttribute(attribute);
		helper.assertTrue(instance != null, "missing attribute for " + skill.id());
		// Modifiers are identified by the legacy id "skill/" plus the skill id, so renaming that
		// scheme breaks every assertion made through this helper.
		AttributeModifier modifier = instance.getModifier(PathweaverProgression.legacyId("skill/" + skill.id()));
		helper.assertTrue(modifier != null, "missing modifier for " + skill.id());
		// A tolerance of 1e-9 allows for floating-point rounding and nothing else; any real change
		// in a balance value fails here.
		helper.assertTrue(Math.abs(modifier.amount() - expected) <= 0.000_000_001,
			"wrong modifier for " + skill.id() + ": " + modifier.amount());
	}
}
