package app.shape;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import com.google.android.material.R;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.RelativeCornerSize;
import com.google.android.material.shape.RoundedCornerTreatment;

/**
 * Describes a shape by the {@link CornerTreatment}s, the {@link EdgeTreatment}s and the
 * {@link CornerSize}s held in this class for each corner and side.
 */
public class ShapeAppearanceModel {
    /**
     * Shared instance with a relative size of 0.5. Like every CornerSize here it is held by
     * reference, so every model using it sees the same object.
     */
    public static final CornerSize HALF_RELATIVE_CORNER_SIZE = new RelativeCornerSize(0.5f);
    /**
     * Fields are set only in constructors and have no setters here. A model changes only if a
     * treatment or size object it refers to changes, and variations go through toBuilder().
     */
    CornerTreatment topLeftCorner;
    CornerTreatment topRightCorner;
    CornerTreatment bottomRightCorner;
    CornerTreatment bottomLeftCorner;
    CornerSize topLeftCornerSize;
    CornerSize topRightCornerSize;
    CornerSize bottomRightCornerSize;
    CornerSize bottomLeftCornerSize;
    EdgeTreatment topEdge;
    EdgeTreatment rightEdge;
    EdgeTreatment bottomEdge;
    EdgeTreatment leftEdge;

    /**
     * These defaults must stay in step with Builder(): factory treatments, absolute corner sizes
     * of 0 and factory edges.
     */
    public ShapeAppearanceModel() {
        topLeftCorner = TreatmentFactory.createCornerTreatment();
        topRightCorner = TreatmentFactory.createCornerTreatment();
        bottomRightCorner = TreatmentFactory.createCornerTreatment();
        bottomLeftCorner = TreatmentFactory.createCornerTreatment();
        topLeftCornerSize = new AbsoluteCornerSize(0);
        topRightCornerSize = new AbsoluteCornerSize(0);
        bottomRightCornerSize = new AbsoluteCornerSize(0);
        bottomLeftCornerSize = new AbsoluteCornerSize(0);
        topEdge = TreatmentFactory.createEdgeTreatment();
        rightEdge = TreatmentFactory.createEdgeTreatment();
        bottomEdge = TreatmentFactory.createEdgeTreatment();
        leftEdge = TreatmentFactory.createEdgeTreatment();
    }

    /**
     * Constructs a new ShapeAppearance from the given builder. Internal for use in the builder in
     * {@link ShapeAppearanceModel}.
     */
    private ShapeAppearanceModel(Builder builder) {
        // Copies references, not objects, so model and builder share treatment and size instances.
        // Later builder setters replace builder fields only and leave this model unchanged.
        this.topLeftCorner = builder.topLeftCorner;
        this.topRightCorner = builder.topRightCorner;
        this.bottomRightCorner = builder.bottomRightCorner;
        this.bottomLeftCorner = builder.bottomLeftCorner;
        this.topLeftCornerSize = builder.topLeftCornerSize;
        this.topRightCornerSize = builder.topRightCornerSize;
        this.bottomRightCornerSize = builder.bottomRightCornerSize;
        this.bottomLeftCornerSize = builder.bottomLeftCornerSize;
        this.topEdge = builder.topEdge;
        this.rightEdge = builder.rightEdge;
        this.bottomEdge = builder.bottomEdge;
        this.leftEdge = builder.leftEdge;
    }

    /**
     * Gets a builder for {@link ShapeAppearanceModel}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Gets a builder for creating a {@link ShapeAppearanceModel} using the given {@code
     * defaultStyleResId} and {@code overlayStyleResId} to resolve which {@link CornerTreatment}
     * and {@link CornerSize} to use.
     *
     * @param defaultStyleResId the shape appearance style to use when the overlay doesn't provide
     *                          values. 0 for none.
     * @param overlayStyleResId the shape appearance style to use to modify. 0 for none
     * @return the builder
     */
    public static Builder builderFromStyle(
            Context context, int defaultStyleResId, int overlayStyleResId) {
        // A default corner size of 0 applies to any corner the styles leave unset.
        return builderFromStyleWithDefault(context, defaultStyleResId, overlayStyleResId, 0);
    }

    private static Builder builderFromStyleWithDefault(
            Context context, int defaultStyleResId, int overlayStyleResId, int defaultCornerSize) {
        // The int default becomes an AbsoluteCornerSize, the same kind getCornerSize builds from
        // pixel dimensions.
        return builderFromStyleAttributes(
                context,
                defaultStyleResId,
                overlayStyleResId,
                new AbsoluteCornerSize(defaultCornerSize));
    }

    private static Builder builderFromStyleAttributes(
            Context context,
            int defaultStyleResId,
            int overlayStyleResId,
            CornerSize defaultCornerSize) {
        // If there is an overlay, wrap it around the style
        if (overlayStyleResId != 0) {
            // The default style becomes the wrapper's theme and the overlay becomes the style
            // read, so an attribute the overlay omits resolves from the default style. Swapping
            // the two ids would let the default override the overlay.
            context = new ContextThemeWrapper(context, defaultStyleResId);
            defaultStyleResId = overlayStyleResId;
        }

        TypedArray a =
                context.obtainStyledAttributes(defaultStyleResId, R.styleable.ShapeAppearance);

        try {
            // Family fallback chain: the per-corner value, then the shared cornerFamily, then 0.
            int cornerFamily = a.getInt(R.styleable.ShapeAppearance_cornerFamily, 0);
            int cornerFamilyTopLeft = a.getInt(R.styleable.ShapeAppearance_cornerFamilyTopLeft, cornerFamily);
            int cornerFamilyTopRight = a.getInt(R.styleable.ShapeAppearance_cornerFamilyTopRight, cornerFamily);
            int cornerFamilyBottomRight =
                    a.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomRight, cornerFamily);
            int cornerFamilyBottomLeft =
                    a.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomLeft, cornerFamily);
            // Size fallback chain: the per-corner value, then cornerSize, then defaultCornerSize.
            // An unsupported value type also falls back, as in getCornerSize.
            CornerSize cornerSize = getCornerSize(a, R.styleable.ShapeAppearance_cornerSize, defaultCornerSize);
            CornerSize cornerSizeTopLeft =
                    getCornerSize(a, R.styleable.ShapeAppearance_cornerSizeTopLeft, cornerSize);
            CornerSize cornerSizeTopRight =
                    getCornerSize(a, R.styleable.ShapeAppearance_cornerSizeTopRight, cornerSize);
            CornerSize cornerSizeBottomRight =
                    getCornerSize(a, R.styleable.ShapeAppearance_cornerSizeBottomRight, cornerSize);
            CornerSize cornerSizeBottomLeft =
                    getCornerSize(a, R.styleable.ShapeAppearance_cornerSizeBottomLeft, cornerSize);

            // Each setXCorner(int, CornerSize) sets the treatment first and the size second, so
            // the resolved size wins over any size the created treatment carries.
            return new ShapeAppearanceModel.Builder()
                    .setTopLeftCorner(cornerFamilyTopLeft, cornerSizeTopLeft)
                    .setTopRightCorner(cornerFamilyTopRight, cornerSizeTopRight)
                    .setBottomRightCorner(cornerFamilyBottomRight, cornerSizeBottomRight)
                    .setBottomLeftCorner(cornerFamilyBottomLeft, cornerSizeBottomLeft);
        } finally {
            // The array is recycled even if building throws, and nothing may read from it after
            // this.
            a.recycle();
        }
    }

    /**
     * Gets a builder for creating a {@link ShapeAppearanceModel} from a set of attributes.
     */
    public static Builder builderFromAttributes(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        return builderFromAttributesWithDefault(context, attrs, defStyleAttr, defStyleRes, 0);
    }

    /**
     * Gets a builder for creating a {@link ShapeAppearanceModel} from a set of attributes.
     */
    public static Builder builderFromAttributesWithDefault(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes,
            int defaultCornerSize) {
        return builderFromAttributesResolved(
                context,
                attrs,
                defStyleAttr,
                defStyleRes,
                new AbsoluteCornerSize(defaultCornerSize));
    }

    /**
     * Gets a builder for creating a {@link ShapeAppearanceModel} from a set of attributes.
     */
    public static Builder builderFromAttributesResolved(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes,
            CornerSize defaultCornerSize) {
        // Only the two style ids are read here, and the array is recycled before those styles are
        // resolved. A missing id reads as 0, meaning no style.
        TypedArray a =
                context.obtainStyledAttributes(
                        attrs, R.styleable.MaterialShape, defStyleAttr, defStyleRes);
        int shapeAppearanceResId =
                a.getResourceId(R.styleable.MaterialShape_shapeAppearance, 0);
        int shapeAppearanceOverlayResId =
                a.getResourceId(R.styleable.MaterialShape_shapeAppearanceOverlay, 0);
        a.recycle();

        return builderFromStyleAttributes(
                context, shapeAppearanceResId, shapeAppearanceOverlayResId, defaultCornerSize);
    }

    private static CornerSize getCornerSize(TypedArray a, int index, CornerSize defaultValue) {
        // peekValue gives null for an absent attribute, which keeps the caller's fallback.
        TypedValue value = a.peekValue(index);
        if (value == null) {
            return defaultValue;
        }

        // Dimensions become absolute pixel sizes through the display metrics, e.g. 8dp at density
        // 2 gives 16 px. The conversion rounds, and a nonzero value gives at least 1 px.
        if (value.type == TypedValue.TYPE_DIMENSION) {
            return new AbsoluteCornerSize(
                    TypedValue.complexToDimensionPixelSize(value.data, a.getResources().getDisplayMetrics()));
        } else if (value.type == TypedValue.TYPE_FRACTION) {
            // Fractions are read against base 1, so "50%" becomes a relative size of 0.5.
            return new RelativeCornerSize(value.getFraction(1.0f, 1.0f));
        }

        // Any other value type, such as a plain integer or float, falls back to the default.
        return defaultValue;
    }

    /**
     * Returns the EdgeTreatment for the bottom side.
     */
    public EdgeTreatment getBottomEdge() {
        return bottomEdge;
    }

    /**
     * Returns the CornerTreatment for the bottom left corner.
     */
    public CornerTreatment getBottomLeftCorner() {
        return bottomLeftCorner;
    }

    /**
     * Returns the CornerSize for the bottom left corner.
     */
    public CornerSize getBottomLeftCornerSize() {
        return bottomLeftCornerSize;
    }

    /**
     * Returns the CornerTreatment for the bottom right corner.
     */
    public CornerTreatment getBottomRightCorner() {
        return bottomRightCorner;
    }

    /**
     * Returns the CornerSize for the bottom right corner.
     */
    public CornerSize getBottomRightCornerSize() {
        return bottomRightCornerSize;
    }

    /**
     * Returns the EdgeTreatment for the left side.
     */
    public EdgeTreatment getLeftEdge() {
        return leftEdge;
    }

    /**
     * Returns the EdgeTreatment for the right side.
     */
    public EdgeTreatment getRightEdge() {
        return rightEdge;
    }

    /**
     * Returns the EdgeTreatment for the top side.
     */
    public EdgeTreatment getTopEdge() {
        return topEdge;
    }

    /**
     * Returns the CornerTreatment for the top left corner.
     */
    public CornerTreatment getTopLeftCorner() {
        return topLeftCorner;
    }

    /**
     * Returns the CornerSize for the top left corner.
     */
    public CornerSize getTopLeftCornerSize() {
        return topLeftCornerSize;
    }

    /**
     * Returns the CornerTreatment for the top right corner.
     */
    public CornerTreatment getTopRightCorner() {
        return topRightCorner;
    }

    /**
     * Returns the CornerSize for the top right corner.
     */
    public CornerSize getTopRightCornerSize() {
        return topRightCornerSize;
    }

    /**
     * Returns whether all edges are plain, all corners are rounded and all corner sizes are equal
     * for the given bounds.
     */
    public boolean isRoundRect(RectF bounds) {
        // Corners are checked with instanceof, so subclasses of RoundedCornerTreatment count as
        // rounded.
        boolean cornersRound =
                topLeftCorner instanceof RoundedCornerTreatment
                        && topRightCorner instanceof RoundedCornerTreatment
                        && bottomRightCorner instanceof RoundedCornerTreatment
                        && bottomLeftCorner instanceof RoundedCornerTreatment;

        // Sizes are resolved against these bounds, so the result can change with the bounds. They
        // are compared with exact float equality, so near-equal sizes do not count as equal.
        float topLeftSize = topLeftCornerSize.getCornerSize(bounds);
        boolean cornersSameSize =
                topRightCornerSize.getCornerSize(bounds) == topLeftSize
                        && bottomLeftCornerSize.getCornerSize(bounds) == topLeftSize
                        && bottomRightCornerSize.getCornerSize(bounds) == topLeftSize;

        // Edges need the exact EdgeTreatment class, unlike the corners, so any subclass makes this
        // false.
        boolean edgesStraight =
                leftEdge.getClass().equals(EdgeTreatment.class)
                        && rightEdge.getClass().equals(EdgeTreatment.class)
                        && topEdge.getClass().equals(EdgeTreatment.class)
                        && bottomEdge.getClass().equals(EdgeTreatment.class);

        return edgesStraight && cornersSameSize && cornersRound;
    }

    /**
     * Gets a builder starting with the same field values from the given {@link
     * ShapeAppearanceModel}.
     */
    public Builder toBuilder() {
        // The builder starts from this model's references, and nothing done to it changes this
        // model.
        return new Builder(this);
    }

    /**
     * Returns a {@link ShapeAppearanceModel} with the given corner size on all corners.
     *
     * @param cornerSize the corner size to set on all corners
     */
    public ShapeAppearanceModel withUniformCornerSize(float cornerSize) {
        // Each corner gets its own absolute size of the given value. Treatments and edges are
        // kept, and this model is unchanged.
        return toBuilder().setAllCornerSizes(cornerSize).build();
    }

    /**
     * Returns a {@link ShapeAppearanceModel} with the given {@link CornerSize} on all corners.
     *
     * @param cornerSize the {@link CornerSize} to set on all corners
     */
    public ShapeAppearanceModel withCornerSize(CornerSize cornerSize) {
        // All four corners share the one CornerSize instance passed in.
        return toBuilder().setAllCornerSizes(cornerSize).build();
    }

    /**
     * Returns a {@link ShapeAppearanceModel} with each corner size transformed by the {@code
     * cornerSizeUnaryOperator}.
     *
     * @param cornerSizeUnaryOperator the corner size transform to apply to each corner size
     */
    public ShapeAppearanceModel transformCornerSizes(
            ShapeAppearanceModel.CornerSizeUnaryOperator cornerSizeUnaryOperator) {
        // The operator runs once per corner, in the order top left, top right, bottom left, bottom
        // right. Treatments and edges are carried over unchanged.
        return toBuilder()
                .setTopLeftCornerSize(cornerSizeUnaryOperator.apply(getTopLeftCornerSize()))
                .setTopRightCornerSize(cornerSizeUnaryOperator.apply(getTopRightCornerSize()))
                .setBottomLeftCornerSize(cornerSizeUnaryOperator.apply(getBottomLeftCornerSize()))
                .setBottomRightCornerSize(cornerSizeUnaryOperator.apply(getBottomRightCornerSize()))
                .build();
    }

    /**
     * A unary operator for transforming a {@link CornerSize} to another {@link CornerSize}.
     */
    public interface CornerSizeUnaryOperator {
        CornerSize apply(CornerSize cornerSize);
    }

    /**
     * The builder for creating {@link ShapeAppearanceModel}.
     */
    public static final class Builder {
        private CornerTreatment topLeftCorner;
        private CornerTreatment topRightCorner;
        private CornerTreatment bottomRightCorner;
        private CornerTreatment bottomLeftCorner;
        private CornerSize topLeftCornerSize;
        private CornerSize topRightCornerSize;
        private CornerSize bottomRightCornerSize;
        private CornerSize bottomLeftCornerSize;
        private EdgeTreatment topEdge;
        private EdgeTreatment rightEdge;
        private EdgeTreatment bottomEdge;
        private EdgeTreatment leftEdge;

        /**
         * Constructs a new builder with default values.
         */
        public Builder() {
            // Same defaults as the public no-arg model constructor; keep the two in step.
            topLeftCorner = TreatmentFactory.createCornerTreatment();
            topRightCorner = TreatmentFactory.createCornerTreatment();
            bottomRightCorner = TreatmentFactory.createCornerTreatment();
            bottomLeftCorner = TreatmentFactory.createCornerTreatment();
            topLeftCornerSize = new AbsoluteCornerSize(0);
            topRightCornerSize = new AbsoluteCornerSize(0);
            bottomRightCornerSize = new AbsoluteCornerSize(0);
            bottomLeftCornerSize = new AbsoluteCornerSize(0);
            topEdge = TreatmentFactory.createEdgeTreatment();
            rightEdge = TreatmentFactory.createEdgeTreatment();
            bottomEdge = TreatmentFactory.createEdgeTreatment();
            leftEdge = TreatmentFactory.createEdgeTreatment();
        }

        /**
         * Constructs a new builder starting with the same field values from the given ShapeAppearance.
         */
        public Builder(ShapeAppearanceModel shapeAppearanceModel) {
            // Reference copy: the builder shares treatment and size objects with the model.
            topLeftCorner = shapeAppearanceModel.topLeftCorner;
            topRightCorner = shapeAppearanceModel.topRightCorner;
            bottomRightCorner = shapeAppearanceModel.bottomRightCorner;
            bottomLeftCorner = shapeAppearanceModel.bottomLeftCorner;
            topLeftCornerSize = shapeAppearanceModel.topLeftCornerSize;
            topRightCornerSize = shapeAppearanceModel.topRightCornerSize;
            bottomRightCornerSize = shapeAppearanceModel.bottomRightCornerSize;
            bottomLeftCornerSize = shapeAppearanceModel.bottomLeftCornerSize;
            topEdge = shapeAppearanceModel.topEdge;
            rightEdge = shapeAppearanceModel.rightEdge;
            bottomEdge = shapeAppearanceModel.bottomEdge;
            leftEdge = shapeAppearanceModel.leftEdge;
        }

        /**
         * Helper that gets the size of the given corner treatment if it is supported. Returns -1 if the
         * size can't be determined.
         */
        private static float getTreatmentSize(CornerTreatment cornerTreatment) {
            // Only rounded and cut treatments report a size. -1 tells the caller to keep the
            // current corner size.
            if (cornerTreatment instanceof RoundedCornerTreatment) {
                return TreatmentFactory.readSize(RoundedCornerTreatment.class, "radius", cornerTreatment);
            } else if (cornerTreatment instanceof CutCornerTreatment) {
                return TreatmentFactory.readSize(CutCornerTreatment.class, "size", cornerTreatment);
            }
            return -1;
        }

        /**
         * Sets the size of the top left corner.
         */
        public Builder setTopLeftCornerSize(float topLeftCornerSize) {
            // Float overloads wrap the value in a new AbsoluteCornerSize.
            this.topLeftCornerSize = new AbsoluteCornerSize(topLeftCornerSize);
            return this;
        }

        /**
         * Sets the given corner size on the top left corner.
         */
        public Builder setTopLeftCornerSize(CornerSize topLeftCornerSize) {
            this.topLeftCornerSize = topLeftCornerSize;
            return this;
        }

        /**
         * Sets the CornerTreatment and size on the top right corner.
         */
        public Builder setTopRightCorner(int topRightCornerTreatment, CornerSize topRightCornerSize) {
            // Treatment first, size second: the treatment setter may overwrite the size with the
            // treatment's own, and the explicit size must win.
            return setTopRightCorner(TreatmentFactory.createCornerTreatment(topRightCornerTreatment))
                    .setTopRightCornerSize(topRightCornerSize);
        }

        /**
         * Sets the CornerTreatment on the top right corner.
         */
        public Builder setTopRightCorner(CornerTreatment topRightCornerTreatment) {
            // Also replaces the corner size with the treatment's own size when it has one, so
            // calling this after a size setter can undo that size.
            this.topRightCorner = topRightCornerTreatment;
            float size = getTreatmentSize(topRightCornerTreatment);
            if (size != -1) {
                setTopRightCornerSize(size);
            }
            return this;
        }

        /**
         * Sets the size of the top right corner.
         */
        public Builder setTopRightCornerSize(float topRightCornerSize) {
            this.topRightCornerSize = new AbsoluteCornerSize(topRightCornerSize);
            return this;
        }

        /**
         * Sets the given corner size on the top right corner.
         */
        public Builder setTopRightCornerSize(CornerSize topRightCornerSize) {
            this.topRightCornerSize = topRightCornerSize;
            return this;
        }

        /**
         * Builds a ShapeAppearanceModel from this builder.
         */
        public ShapeAppearanceModel build() {
            // The builder can be reused, and each call yields a model holding the builder's
            // current references.
            return new ShapeAppearanceModel(this);
        }

        /**
         * Sets the given corner size on all corners.
         */
        public Builder setAllCornerSizes(float cornerSize) {
            // Each corner gets a separate AbsoluteCornerSize of the same value.
            return setTopLeftCornerSize(cornerSize)
                    .setTopRightCornerSize(cornerSize)
                    .setBottomRightCornerSize(cornerSize)
                    .setBottomLeftCornerSize(cornerSize);
        }

        /**
         * Sets the given corner size on all corners.
         */
        public Builder setAllCornerSizes(CornerSize cornerSize) {
            // One instance is shared by all four corners.
            return setTopLeftCornerSize(cornerSize)
                    .setTopRightCornerSize(cornerSize)
                    .setBottomRightCornerSize(cornerSize)
                    .setBottomLeftCornerSize(cornerSize);
        }

        /**
         * Sets the CornerTreatment and size on the bottom left corner.
         */
        public Builder setBottomLeftCorner(
                int bottomLeftCornerTreatment, CornerSize bottomLeftCornerSize) {
            // Same order as setTopRightCorner(int, CornerSize): the explicit size is applied after
            // the treatment.
            return setBottomLeftCorner(TreatmentFactory.createCornerTreatment(bottomLeftCornerTreatment))
                    .setBottomLeftCornerSize(bottomLeftCornerSize);
        }

        /**
         * Sets the CornerTreatment on the bottom left corner.
         */
        public Builder setBottomLeftCorner(CornerTreatment bottomLeftCornerTreatment) {
            // As for the top right corner, a treatment with a known size replaces the current
            // size.
            this.bottomLeftCorner = bottomLeftCornerTreatment;
            float size = getTreatmentSize(bottomLeftCornerTreatment);
            if (size != -1) {
                setBottomLeftCornerSize(size);
            }
            return this;
        }

        /**
         * Sets the size of the bottom left corner.
         */
        public Builder setBottomLeftCornerSize(float bottomLeftCornerSize) {
            this.bottomLeftCornerSize = new AbsoluteCornerSize(bottomLeftCornerSize);
            return this;
        }

        /**
         * Sets the given corner size on the bottom left corner.
         */
        public Builder setBottomLeftCornerSize(CornerSize bottomLeftCornerSize) {
            this.bottomLeftCornerSize = bottomLeftCornerSize;
            return this;
        }

        /**
         * Sets the CornerTreatment and size on the bottom right corner.
         */
        public Builder setBottomRightCorner(
                int bottomRightCornerTreatment, CornerSize bottomRightCornerSize) {
            // The explicit size is applied after the treatment, so it wins.
            return setBottomRightCorner(TreatmentFactory.createCornerTreatment(bottomRightCornerTreatment))
                    .setBottomRightCornerSize(bottomRightCornerSize);
        }

        /**
         * Sets the CornerTreatment on the bottom right corner.
         */
        public Builder setBottomRightCorner(CornerTreatment bottomRightCornerTreatment) {
            // A treatment with a known size replaces the current size.
            this.bottomRightCorner = bottomRightCornerTreatment;
            float size = getTreatmentSize(bottomRightCornerTreatment);
            if (size != -1) {
                setBottomRightCornerSize(size);
            }
            return this;
        }

        /**
         * Sets the size of the bottom right corner.
         */
        public Builder setBottomRightCornerSize(float bottomRightCornerSize) {
            this.bottomRightCornerSize = new AbsoluteCornerSize(bottomRightCornerSize);
            return this;
        }

        /**
         * Sets the given corner size on the bottom right corner.
         */
        public Builder setBottomRightCornerSize(CornerSize bottomRightCornerSize) {
            this.bottomRightCornerSize = bottomRightCornerSize;
            return this;
        }

        /**
         * Sets the CornerTreatment and size on the top left corner.
         */
        public Builder setTopLeftCorner(
                int topLeftCornerTreatment, CornerSize topLeftCornerSize) {
            // The explicit size is applied after the treatment, so it wins.
            return setTopLeftCorner(TreatmentFactory.createCornerTreatment(topLeftCornerTreatment))
                    .setTopLeftCornerSize(topLeftCornerSize);
        }

        /**
         * Sets the CornerTreatment on the top left corner.
         */
        public Builder setTopLeftCorner(CornerTreatment topLeftCornerTreatment) {
            // A treatment with a known size replaces the current size.
            this.topLeftCorner = topLeftCornerTreatment;
            float size = getTreatmentSize(topLeftCornerTreatment);
            if (size != -1) {
                setTopLeftCornerSize(size);
            }
            return this;
        }
    }
}
