/*
 * doOOF and doUserInformation both take a Method that chooses between reading and writing. doOOF's
 * answer is nullable and pairs an Integer with the out-of-office content. doUserInformation is
 * declared to always return a Bundle.
 */
package com.brivirix.hd3.api.base.ops;

import android.os.Bundle;

import com.brivirix.hd3.domain.entity.OOFContentEntity;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Account settings kept on the server: out-of-office and user information.
 */
public interface SettingOperation {
    @Nullable
    Pair<Integer, OOFContentEntity> doOOF(@NotNull Method method, @Nullable OOFContentEntity oofContent);

    @NotNull
    Bundle doUserInformation(@NotNull Method method, @Nullable String userName);

    /** GET reads the settings, SET writes them. */
    enum Method {
        GET,
        SET
    }
}
