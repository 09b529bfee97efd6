/*
 * Replaces the memory-mapped read that Android's APK signature check uses to hash regions of a
 * file. It reads size bytes from the source's file descriptor, starting at the source's own
 * position plus offset. It then passes exactly those bytes to the digester's consume method, so
 * the digest covers the same range.
 */
package nl.valtalin.eventrentaltycoon.speeltest;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test stand-in for the device's APK reading: Android digests an APK through a memory map that
 * the JVM refuses, so the same bytes are read through a FileChannel and handed to the digester.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject
    private Object real;

    @Implementation
    protected void feedIntoDataDigester(
            @ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
            throws Exception {
        FileDescriptor descriptor = ReflectionHelpers.getField(real, "mFd");
        // mFilePosition is where this source begins in the file, and offset counts from there. For
        // example, position 4096 and offset 100 start reading at byte 4196.
        long position = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        ByteBuffer bytes = ByteBuffer.allocate(size);
        // The descriptor belongs to the caller, so the channel is not closed.
        FileChannel channel = new FileInputStream(descriptor).getChannel();
        // Positional reads leave the descriptor's own offset alone. The loop repeats short reads
        // until size bytes are in, and stops early at end of file.
        while (bytes.hasRemaining() && channel.read(bytes, position + bytes.position()) >= 0) {
        }
        // flip limits the buffer to the bytes read, so consume sees only those.
        bytes.flip();
        ReflectionHelpers.callInstanceMethod(Class.forName("android.util.apk.DataDigester"),
                digester, "consume", ClassParameter.from(ByteBuffer.class, bytes));
    }
}
