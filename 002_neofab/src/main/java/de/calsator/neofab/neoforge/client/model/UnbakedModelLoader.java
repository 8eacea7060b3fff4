/*
 * Reads a model JSON that names this loader in its "loader" field into an unbaked model.
 * Registered through ModelEvent.RegisterLoaders into Modelle.LADER.
 */
package de.calsator.neofab.neoforge.client.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.minecraft.client.resources.model.UnbakedModel;

@FunctionalInterface
public interface UnbakedModelLoader<T extends UnbakedModel> {
    T read(JsonObject json, JsonDeserializationContext context) throws JsonParseException;
}
