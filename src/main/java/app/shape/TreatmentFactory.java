package app.shape;

import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.RoundedCornerTreatment;

import java.lang.reflect.Field;

/**
 * Creates the treatments of ShapeAppearanceModel, as Material's MaterialShapeUtils does in its own
 * package only, and reads the size that a sized treatment keeps in a package-private field.
 */
final class TreatmentFactory {

    static CornerTreatment createCornerTreatment(int cornerFamily) {
        return cornerFamily == CornerFamily.CUT ? new CutCornerTreatment() : createCornerTreatment();
    }

    static CornerTreatment createCornerTreatment() {
        return new RoundedCornerTreatment();
    }

    static EdgeTreatment createEdgeTreatment() {
        return new EdgeTreatment();
    }

    /**
     * The value of the given float field of the treatment's class; -1 (no size) if it can't be read.
     */
    static float readSize(Class<? extends CornerTreatment> type, String field, CornerTreatment treatment) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            return f.getFloat(treatment);
        } catch (ReflectiveOperationException e) {
            return -1;
        }
    }
}
