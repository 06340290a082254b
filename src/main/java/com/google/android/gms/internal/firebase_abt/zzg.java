/*
 * Holds one field's data either as a list of zzl entries, each with a tag and a zzac byte array,
 * or as a value paired with its extension descriptor. Entries arrive through zza, which appends
 * them while the list exists. Once the list is null and the value is a zzj, zza instead
 * length-checks the entry's bytes and parses them into a replacement value. equals tries the
 * values first, then the entry lists, then the serialized bytes; hashCode always goes through the
 * serialized bytes.
 */
package com.google.android.gms.internal.firebase_abt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class zzg implements Cloneable {
    private Object value;

    private zze<?, ?> extension;

    private List<zzl> unknownFields = new ArrayList();

    /**
     * Makes two passes over the list in the same order. The first sizes the buffer exactly from
     * zzb.zzf(tag) plus each payload length; the second writes each tag with zze and its payload
     * with zzc. An empty list gives a zero-length array.
     */
    private final byte[] toByteArray() throws IOException {
        if (this.value != null) {
            throw new NoSuchMethodError();
        }
        int size = 0;
        for (zzl unknownField : this.unknownFields) {
            size += zzb.zzf(unknownField.tag) + unknownField.zzac.length;
        }
        byte[] bytes = new byte[size];
        zzb output = zzb.zzb(bytes);
        if (this.value != null) {
            throw new NoSuchMethodError();
        }
        for (zzl unknownField : this.unknownFields) {
            output.zze(unknownField.tag);
            output.zzc(unknownField.zzac);
        }
        return bytes;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof zzg)) {
            return false;
        }
        zzg other = (zzg) obj;
        Object ownValue = this.value;
        // Values are compared only when both sides have one and both share the very same extension
        // object; array values dispatch on their runtime type, with deepEquals for object arrays.
        if (ownValue != null && other.value != null) {
            if (this.extension != other.extension) {
                return false;
            }
            if (!this.extension.zzt.isArray()) {
                return this.value.equals(other.value);
            }
            if (this.value instanceof byte[]) {
                return Arrays.equals((byte[]) this.value, (byte[]) other.value);
            }
            if (this.value instanceof int[]) {
                return Arrays.equals((int[]) this.value, (int[]) other.value);
            }
            if (this.value instanceof long[]) {
                return Arrays.equals((long[]) this.value, (long[]) other.value);
            }
            if (this.value instanceof float[]) {
                return Arrays.equals((float[]) this.value, (float[]) other.value);
            }
            if (this.value instanceof double[]) {
                return Arrays.equals((double[]) this.value, (double[]) other.value);
            }
            if (this.value instanceof boolean[]) {
                return Arrays.equals((boolean[]) this.value, (boolean[]) other.value);
            }
            return Arrays.deepEquals((Object[]) this.value, (Object[]) other.value);
        }
        List<zzl> list = this.unknownFields;
        if (list != null && other.unknownFields != null) {
            return list.equals(other.unknownFields);
        }
        try {
            return Arrays.equals(toByteArray(), other.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override // java.lang.Object
    public final int hashCode() {
        try {
            // With no entries the empty array hashes to 1, giving 528.
            return Arrays.hashCode(toByteArray()) + 527;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    final void zza(zzl unknownField) throws IOException {
        if (this.unknownFields != null) {
            this.unknownFields.add(unknownField);
        } else if (this.value instanceof zzj) {
            byte[] bytes = unknownField.zzac;
            zza input = zza.zza(bytes, 0, bytes.length);
            int length = input.zzg();
            // The length read first must equal the array length minus zzb.zzf(length), with 10
            // used for a negative length: a 6-byte payload reading 5 passes only if zzb.zzf(5) is
            // 1.
            if (length == bytes.length - (length >= 0 ? zzb.zzf(length) : 10)) {
                zzj parsed = ((zzj) this.value).zza(input);
                // With the list gone, later entries take this branch again and parse into the new
                // value.
                this.unknownFields = null;
                this.value = parsed;
                return;
            }
            throw zzi.zzl();
        } else if (this.value instanceof zzj[]) {
            throw new NoSuchMethodError();
        } else {
            throw new NoSuchMethodError();
        }
    }
}
