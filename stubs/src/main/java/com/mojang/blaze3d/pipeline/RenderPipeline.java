// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package com.mojang.blaze3d.pipeline;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * A render pipeline: its location and the shader and state settings it was built with, held as
 * given (the stand-in has no GPU state types of its own).
 */
public class RenderPipeline {
    private final @Nullable Identifier location;
    private final Snippet snippet;

    private RenderPipeline(@Nullable Identifier location, Snippet snippet) {
        this.location = location;
        this.snippet = snippet;
    }

    public static Builder builder(Snippet... snippets) {
        // Only the first snippet is kept and any further ones are ignored, unlike Minecraft, whose
        // builder applies every snippet given.
        return new Builder(snippets.length == 0 ? Snippet.EMPTY : snippets[0]);
    }

    public @Nullable Identifier getLocation() {
        return location;
    }

    public @Nullable Identifier getVertexShader() {
        return snippet.vertexShader().orElse(null);
    }

    public @Nullable Identifier getFragmentShader() {
        return snippet.fragmentShader().orElse(null);
    }

    public @Nullable Object getShaderDefines() {
        return snippet.shaderDefines().orElse(null);
    }

    public List<?> getBindGroupLayouts() {
        return snippet.bindGroupLayouts().orElse(List.of());
    }

    public Object[] getColorTargetStates() {
        return java.util.Arrays.copyOf(snippet.colorTargetStates(), snippet.colorTargetCount());
    }

    public @Nullable Object getDepthStencilState() {
        return snippet.depthStencilState().orElse(null);
    }

    public @Nullable Object getPolygonMode() {
        return snippet.polygonMode().orElse(null);
    }

    public boolean isCull() {
        return snippet.cull().orElse(true);
    }

    public Object[] getVertexFormatBindings() {
        return snippet.vertexFormatBindings();
    }

    public @Nullable Object getPrimitiveTopology() {
        return snippet.primitiveTopology().orElse(null);
    }

    /** A reusable part of a pipeline definition. */
    public record Snippet(Optional<Identifier> vertexShader, Optional<Identifier> fragmentShader,
            Optional<Object> shaderDefines, Optional<List<?>> bindGroupLayouts, Object[] colorTargetStates,
            int colorTargetCount, Optional<Object> depthStencilState, Optional<Object> polygonMode,
            Optional<Boolean> cull, Object[] vertexFormatBindings, Optional<Object> primitiveTopology) {
        static final Snippet EMPTY = new Snippet(Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.empty(), new Object[0], 0, Optional.empty(), Optional.empty(), Optional.empty(),
                new Object[0], Optional.empty());
    }

    public static class Builder {
        private final Snippet snippet;
        private @Nullable Identifier location;

        Builder(Snippet snippet) {
            this.snippet = snippet;
        }

        public Builder withLocation(@Nullable Identifier location) {
            this.location = location;
            return this;
        }

        public Snippet buildSnippet() {
            return snippet;
        }

        /**
         * Builds without checking that a location was set, unlike Minecraft, whose build throws
         * when the location is missing.
         */
        public RenderPipeline build() {
            return new RenderPipeline(location, snippet);
        }
    }
}
