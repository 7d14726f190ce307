/*
 * Carries out account settings requests over EWS: out-of-office handling through an OOF job, and
 * fetching the account's alias email addresses. Each method runs one job with the base properties
 * and turns its status into a result code. In both, -1 means success and other codes mean failure.
 */
package com.brivirix.hd3.api.ews.handler;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.ops.SettingOperation;
import com.brivirix.hd3.api.ews.job.EWSJobGetAlias;
import com.brivirix.hd3.api.ews.job.EWSJobOOF;
import com.brivirix.hd3.api.ews.ops.EWSOperations;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.OOFContentEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;

import java.util.List;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EWSSettingOperation extends EWSOperations implements SettingOperation {

    public EWSSettingOperation(Context context, AccountEntity account, CommandAlarm commandAlarm, DomainFactory domainFactory) {
        super(context, account, commandAlarm, domainFactory);
    }

    @Nullable
    @Override
    public Pair<Integer, OOFContentEntity> doOOF(@NotNull Method method, @Nullable OOFContentEntity oofContent) {
        // The method and content are passed to the job as given, so a null oofContent reaches the
        // job unchanged.
        EWSJobOOF ewsJobOOF = new EWSJobOOF(method, oofContent, mAccount, mContext, this, mDomainFactory);

        try {
            int status = ewsJobOOF.run(mAccount, getProperties());
            // Status 0 gives -1 with the job's OOF content, 65561 gives 14, and any other status
            // gives 0. A thrown exception falls through to 1. Every failure code comes with null
            // content.
            if (status == 0) {
                return new Pair<>(-1, ewsJobOOF.getOofContentResult());
            } else if (status == 65561) {
                return new Pair<>(14, null);
            } else {
                return new Pair<>(0, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogTimber.wtf(e);
        }
        return new Pair<>(1, null);
    }

    @NotNull
    @Override
    public Bundle doUserInformation(@NotNull Method method, @Nullable String userName) {
        String emailAddress = mAccount.getEmailAddress();

        Bundle bundle = new Bundle();
        // Without an email address no job runs, and the bundle carries only error code 61.
        if (TextUtils.isEmpty(emailAddress)) {
            bundle.putInt("nx_error_code", 61);
            return bundle;
        }

        EWSJobGetAlias job = new EWSJobGetAlias(mContext, emailAddress, this, mDomainFactory);

        try {
            int status = job.run(mAccount, getProperties());
            if (status == 0) {
                List<String> list = job.getAliasEmails();
                // On success the alias list is stored as a string array together with code -1.
                bundle.putStringArray("account_additional_email_address", list.toArray(new String[0]));
                bundle.putInt("nx_error_code", -1);
                return bundle;
            }
        } catch (Exception e) {
            LogTimber.wtf(e);
        }
        // A nonzero status and an exception both end here, with code 0 and no address array.
        bundle.putInt("nx_error_code", 0);
        return bundle;
    }
}
