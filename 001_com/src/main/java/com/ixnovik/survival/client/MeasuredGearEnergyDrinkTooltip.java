/*
 * Adds a grey tooltip line to supported energy drinks, showing how the player's Measured Needs
 * rank changes the drink's timed-bonus duration. It skips non-local, spectator and
 * infinite-materials players, unsupported items, missing rank data, and cases where the adjusted
 * duration equals the base duration. The remaining duration is shown in seconds, formatted for the
 * selected game language.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.compat.drink.MeasuredGearEnergyDrink;
import com.ixnovik.survival.data.ConsumableProfile;
import com.ixnovik.survival.data.TimedBonuses;
import com.ixnovik.survival.registry.DtcDataMaps;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.api.skill.ClientSkillRanks;

import java.text.NumberFormat;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "b7_survival", value = Dist.CLIENT)
public final class MeasuredGearEnergyDrinkTooltip {
    private MeasuredGearEnergyDrinkTooltip() {}

    @SubscribeEvent
    public static void append(ItemTooltipEvent event) {
        if (!(event.getEntity() instanceof LocalPlayer player)
            || player.isSpectator()
            || player.hasInfiniteMaterials()) return;
        ItemStack stack = event.getItemStack();
        ConsumableProfile consumable = stack.typeHolder()
            .getData(DtcDataMaps.CONSUMABLE);
        if (!MeasuredGearEnergyDrink.supports(
            BuiltInRegistries.ITEM.getKey(stack.getItem()),
            consumable
        )) return;
        ClientSkillRanks.Projection ranks = ClientSkillRanks.read(player).orElse(null);
        // Without synced rank data there is nothing to compute, so no line is added.
        if (ranks == null) return;
        int measuredNeeds = ranks.rank(CharacterSkillRanks.Role.MEASURED_NEEDS);
        TimedBonuses bonuses = consumable.timedBonuses();
        int duration = MeasuredGearEnergyDrink.duration(bonuses, measuredNeeds);
        // A line is shown only when the rank actually changes the duration.
        if (duration == bonuses.durationTicks()) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Game language codes use underscores, for example en_us, but Locale.forLanguageTag
        // expects hyphens.
        String languageCode = minecraft.getLanguageManager().getSelected()
            .replace('_', '-');
        NumberFormat format = NumberFormat.getNumberInstance(Locale.forLanguageTag(languageCode));
        // Ticks are divided by 20 to get seconds, with at most two decimals: 250 ticks shows as
        // 12.5 and 50/3 seconds as 16.67 in an English locale.
        format.setMaximumFractionDigits(2);
        event.getToolTip().add(Component.translatable(
            "tooltip.b7_survival.measured_energy_drink",
            Component.translatable("skill_tree.b7_skills.measured_needs.name"),
            measuredNeeds,
            format.format(duration / 20.0D)
        ).withStyle(ChatFormatting.GRAY));
    }
}
