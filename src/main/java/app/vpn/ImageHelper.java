package app.vpn;

import compat.CompatUtils;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Base64;
import android.widget.ImageView;

import androidx.emoji2.text.p_2;

import app.shell.R;
import app.webview.ImageResult;

import attrs.StyleableAttrs;

import widget.ImageViewCompat;

import tint.DrawableTintUtils;
import tint.TintDrawableHelper;
import tint.TintInfo;

import app.callback.ResultCallback;

import viewsupport.StyleableHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Locale;

/**
 * The three constructors give the fields unrelated meanings. Only call the methods that match the
 * constructor used.
 */
public final class ImageHelper {

    /** The image view, the charset of text results, or the IPv4 address in hex. */
    public final Object target;

    /** The result mode, or the port of a parsed address. */
    public int mode;

    /** The tint info, the result callback, or the IPv6-mapped address in hex. */
    public Object extra;

    /** Helper bound to an image view. */
    public ImageHelper(ImageView view) {
        this.mode = 0;
        this.target = view;
    }

    /** Parsed address: IPv4 hex (or null), full hex and port. */
    public ImageHelper(String target, String extra, int mode) {
        this.target = target;
        this.extra = extra;
        this.mode = mode;
    }

    /** Stream reader delivering its result to a callback. */
    public ImageHelper(int mode, ResultCallback extra, String target) {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
    }

    /**
     * Converts a byte array to an uppercase hex string without separators,
     * reversing the byte order within each 4-byte word.
     */
    public static String bytesToHex(byte[] bytes) {
        // 32 characters fit a 16-byte address.
        StringBuilder hex = new StringBuilder(32);
        // The length must be a multiple of 4, or j indexes past the end and throws. For example,
        // bytes 0A 0B 0C 0D give "0D0C0B0A".
        for (int i = 0; i < bytes.length; i = i + 4) {
            for (int j = i + 3; j >= i; j--) {
                // Masking with 255 makes negative bytes print as two unsigned digits, so -1
                // becomes "FF".
                hex.append(String.format(Locale.ROOT, "%02X", bytes[j] & 255));
            }
        }
        return hex.toString();
    }

    /**
     * Strips an optional IPv6 zone identifier, resolves the address and formats
     * it as hex in the byte order of /proc/net. IPv4 addresses also get their
     * IPv4-mapped IPv6 form.
     *
     * @param port    the port to store with the address
     * @param address the address to resolve
     * @throws IOException if the address can't be resolved or has an unsupported length
     */
    public static ImageHelper fromInetAddress(int port, String address) throws IOException {
        // A zone such as "fe80::1%wlan0" is cut to "fe80::1" before resolving.
        int percentIndex = address.indexOf('%');
        if (percentIndex >= 0) {
            address = address.substring(0, percentIndex);
        }
        byte[] bytes = InetAddress.getByName(address).getAddress();
        if (bytes.length == 4) {
            // Builds the IPv4-mapped IPv6 form ::ffff:a.b.c.d, with bytes 10 and 11 set to 0xFF
            // and the IPv4 bytes last. This lets IPv4 sockets listed in the IPv6 table match.
            byte[] mapped = new byte[16];
            mapped[10] = -1;
            mapped[11] = -1;
            System.arraycopy(bytes, 0, mapped, 12, bytes.length);
            StringBuilder ipv4Hex = new StringBuilder(8);
            int i = bytes.length - 1;
            while (i >= 0) {
                ipv4Hex.append(String.format(Locale.ROOT, "%02X", bytes[i] & 255));
                i--;
            }
            return new ImageHelper(ipv4Hex.toString(), bytesToHex(mapped), port);
        } else if (bytes.length == 16) {
            // IPv6 addresses have no IPv4 form, so target is null.
            return new ImageHelper(null, bytesToHex(bytes), port);
        } else {
            throw new IOException("Unsupported address length");
        }
    }

    /**
     * Reads all bytes from {@code input}, converts them according to this
     * helper's mode, and delivers the result to the stored callback:
     * <ul>
     *   <li><b>1</b> - text decoded with the charset in {@code target}.
     *   <li><b>6</b> - raw bytes with the flag {@code false}.
     *   <li><b>7</b> - raw bytes with the flag {@code true}.
     *   <li>any other - a Base64 data URL with the given MIME type.
     * </ul>
     * On I/O error the message is logged and an error result is delivered.
     *
     * @param input the stream to drain
     * @param mimeType the MIME type for data URLs
     */
    public void readStream(InputStream input, String mimeType) {
        ResultCallback result = (ResultCallback) this.extra;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            while (true) {
                int bytesRead = input.read(chunk, 0, 8192);
                // read returns -1 at end of stream. A 0 return also ends the loop.
                if (bytesRead <= 0) {
                    break;
                }
                buffer.write(chunk, 0, bytesRead);
            }
            ImageResult output;
            if (mode != 1) {
                if (mode == 6) {
                    output = new ImageResult(buffer.toByteArray(), false);
                } else if (mode != 7) {
                    // NO_WRAP keeps line breaks out of the data URL.
                    byte[] b64 = Base64.encode(buffer.toByteArray(), Base64.NO_WRAP);
                    // For example, "data:image/png;base64,..." when mimeType is "image/png".
                    String dataUrl = "data:" + mimeType + ";base64," + new String(b64, "US-ASCII");
                    output = new ImageResult(2, dataUrl);
                } else {
                    output = new ImageResult(buffer.toByteArray(), true);
                }
            } else {
                // An unknown charset name throws UnsupportedEncodingException, an IOException, and
                // is reported as an error result.
                output = new ImageResult(2, buffer.toString((String) this.target));
            }
            result.onResult(output);
        } catch (IOException e) {
            CompatUtils.log("FileUtils", e.getLocalizedMessage());
            result.onResult(new ImageResult(7, 4));
        }
    }

    /**
     * Applies the stored tint to the drawable of the bound {@link android.widget.ImageView}.
     */
    public void applyTint() {
        ImageView imageView = (ImageView) target;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            DrawableTintUtils.prepareDrawable(drawable);
        }
        if (drawable != null) {
            TintInfo tintInfo = (TintInfo) extra;
            // Without tint info, the drawable is only prepared and not tinted.
            if (tintInfo != null) {
                TintDrawableHelper.tintDrawable(drawable, tintInfo, imageView.getDrawableState());
            }
        }
    }

    /**
     * Reads the image source, tint and tint mode attributes of the bound image view.
     */
    public void applyAttributes(AttributeSet attrs, int defStyleAttr) {
        ImageView imageView = (ImageView) target;
        p_2 styledAttributes = p_2.h(imageView.getContext(), attrs, StyleableAttrs.imageViewAttrs, defStyleAttr);
        StyleableHelper.saveAttributeDataForStyleable(imageView, imageView.getContext(), StyleableAttrs.imageViewAttrs, attrs, styledAttributes.b_2, defStyleAttr);
        try {
            Drawable drawable = imageView.getDrawable();
            TypedArray typedArray = styledAttributes.b_2;
            int resourceId;
            // The source attribute is loaded only when the view has no drawable yet. -1 means the
            // attribute is unset.
            if (drawable == null && (resourceId = typedArray.getResourceId(R.styleable.TintImageView_srcCompat, -1)) != -1 && (drawable = CompatUtils.getDrawable(imageView.getContext(), resourceId)) != null) {
                imageView.setImageDrawable(drawable);
            }
            if (drawable != null) {
                DrawableTintUtils.prepareDrawable(drawable);
            }
            if (typedArray.hasValue(R.styleable.TintImageView_tint)) {
                ImageViewCompat.setImageTintList(imageView, styledAttributes.c(R.styleable.TintImageView_tint));
            }
            if (typedArray.hasValue(R.styleable.TintImageView_tintMode)) {
                ImageViewCompat.setImageTintMode(imageView, DrawableTintUtils.parseTintMode(typedArray.getInt(R.styleable.TintImageView_tintMode, -1), null));
            }
        } finally {
            // Runs even if applying an attribute throws, so the styled attributes are always
            // released.
            styledAttributes.m();
        }
    }
}
