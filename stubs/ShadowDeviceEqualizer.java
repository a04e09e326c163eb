package stubs;

import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * Stands in for the device's equalizer effect behind android.media.audiofx.Equalizer. Robolectric's
 * ShadowEqualizer has 5 bands that keep the levels set on them, but a level range of 0..0, no level
 * before one is set, no centre frequencies and no presets. This gives the range -1500..1500 mB, a
 * flat 0 mB on each band at first, a centre frequency per band, and presets that set every band's
 * level when used, as a device's effect does.
 */
@Implements(Equalizer.class)
public class ShadowDeviceEqualizer extends ShadowEqualizer {
	static final int[] CENTER_FREQS_MILLIHERTZ = {60000, 230000, 910000, 3600000, 14000000};
	static final String[] PRESET_NAMES = {"Normal", "Bass", "Treble"};
	static final short[][] PRESET_LEVELS = {{0, 0, 0, 0, 0}, {600, 300, 0, 0, 0}, {0, 0, 0, 300, 600}};

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
		ByteBuffer p = parameter.duplicate().order(ByteOrder.nativeOrder());
		switch (p.getInt(0)) {
		case Equalizer.PARAM_LEVEL_RANGE:
			return Optional.of(buffer(4).putShort(0, (short) -1500).putShort(2, (short) 1500));
		case Equalizer.PARAM_BAND_LEVEL:
			return Optional.of(buffer(2));
		case Equalizer.PARAM_CENTER_FREQ:
			return Optional.of(buffer(4).putInt(0, CENTER_FREQS_MILLIHERTZ[p.getInt(4)]));
		case Equalizer.PARAM_GET_NUM_OF_PRESETS:
			return Optional.of(buffer(2).putShort(0, (short) PRESET_NAMES.length));
		case Equalizer.PARAM_GET_PRESET_NAME:
			byte[] name = PRESET_NAMES[p.getInt(4)].getBytes(StandardCharsets.ISO_8859_1);
			return Optional.of(buffer(name.length + 1).put(0, name));
		}
		return super.getDefaultParameter(parameter);
	}

	@Override
	protected int native_setParameter(int paramSize, byte[] param, int valueSize, byte[] value) {
		int status = super.native_setParameter(paramSize, param, valueSize, value);
		ByteBuffer p = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
		if (status == Equalizer.SUCCESS && p.getInt(0) == Equalizer.PARAM_CURRENT_PRESET) {
			short[] levels = PRESET_LEVELS[ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0)];
			for (int band = 0; band < levels.length; band++) {
				byte[] bandParam = buffer(8).putInt(0, Equalizer.PARAM_BAND_LEVEL).putInt(4, band).array();
				super.native_setParameter(8, bandParam, 2, buffer(2).putShort(0, levels[band]).array());
			}
		}
		return status;
	}

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
	}
}
