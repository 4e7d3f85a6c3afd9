/*
 * Drives the User Messaging Platform consent flow: fetch consent information, load the consent
 * form, then show it. GetConsent starts an asynchronous info update. On success, if a form is
 * available, it calls LoadForm(false). When that load finishes with consent status REQUIRED,
 * ShowForm is called with the app's current activity. The status enums stop the same request or
 * load from being started twice, and GetConsent must run first because LoadForm uses the consent
 * information without a null check.
 */
package com.quadavel.photoeditor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class FundingChoicesConsent {
    /**
     * Set by GetConsent; while it is null, CanRequestAds, SendUpdateConsentEvent and
     * IsRequiredConsentButton return early as if nothing had been requested.
     */
    public ConsentInformation m_consentInformation = null;
    /**
     * Holds the form from the last successful load; LoadForm clears it at the start of each load,
     * so it is null while a load is pending.
     */
    private ConsentForm m_consentForm = null;
    private boolean m_consentFormIsVisible = false;
    /**
     * Raised when a loaded form finds consent REQUIRED and cleared by ShowForm, so it stays true
     * when the automatic show had no activity to use.
     */
    public boolean m_needShowConsent = false;
    /**
     * Only STOPPED or FINISHED_FAILED let GetConsent start a request, so a failed request can be
     * retried but a successful one is never repeated.
     */
    public UpdateThreadStatus m_consentInfoRequestStatus = UpdateThreadStatus.STOPPED;
    public UpdateThreadStatus m_loadStatus = UpdateThreadStatus.STOPPED;
    
   private  final String TAG = "Funding Choices";
    private Context m_context;

    public FundingChoicesConsent(Context context) {
        this.m_context = context;
    }

    public enum UpdateThreadStatus {
        STOPPED, RUNNING, FINISHED_SUCCESS, FINISHED_FAILED
    }

    public boolean ConsentFormIsLoaded() {
        return (m_consentForm != null);
    }

    /**
     * Returns true only when a new request was started; its outcome arrives later through the
     * listeners below, not through the return value.
     */
    public  boolean GetConsent(final Activity activity) {
        if ((m_consentInfoRequestStatus == UpdateThreadStatus.RUNNING) || (m_consentInfoRequestStatus == UpdateThreadStatus.FINISHED_SUCCESS)) {
            return false;
        }
        // Marked before the request is issued, so a second call made before a callback arrives
        // returns false.
        m_consentInfoRequestStatus = UpdateThreadStatus.RUNNING;

        final ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        m_consentInformation = UserMessagingPlatform.getConsentInformation(m_context);
        m_consentInformation.requestConsentInfoUpdate(activity, params,
                                                      new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                                                          @Override
                                                          public void onConsentInfoUpdateSuccess() {
                                                              m_consentInfoRequestStatus = UpdateThreadStatus.FINISHED_SUCCESS;
                                                              // When consent is not required, the update event is
                                                              // sent at once; otherwise it is sent when the shown
                                                              // form is dismissed without error.
                                                              if (m_consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.REQUIRED) {
                                                                  SendUpdateConsentEvent();
                                                              }
                                                              if (m_consentInformation.isConsentFormAvailable()) {
                                                                  // Loads the form at most once per successful update;
                                                                  // LoadForm(false) declines if a load is running or
                                                                  // already succeeded.
                                                                  LoadForm(false);
                                                              }
                                                          }
                                                      },
                                                      new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                                                          @Override
                                                          public void onConsentInfoUpdateFailure(FormError formError) {
                                                              // FINISHED_FAILED lets the next GetConsent call try
                                                              // again.
                                                              m_consentInfoRequestStatus = UpdateThreadStatus.FINISHED_FAILED;
                                                              Log.e(TAG, formError.getMessage());
                                                          }
                                                      });
        // This reads the information object right after the asynchronous update was started,
        // before its callbacks have reported.
        boolean canRequestAds = CanRequestAds();
        // можно запрашивать рекламу (возможно требуется запросить согласие)
        if (canRequestAds) {
            m_consentInformation.getConsentStatus();
        }

        return true;

    }

    public  boolean CanRequestAds() {
        if (m_consentInformation == null) {
            return false;
        }
        return m_consentInformation.canRequestAds();
    }

    /**
     * forceLoad lets a caller reload after a successful load, but never while one is running.
     * Returns true only when a load was started. The consent information must already be set by
     * GetConsent.
     */
    public boolean LoadForm(final boolean forceLoad) {
        if (m_loadStatus == UpdateThreadStatus.RUNNING) {
            return false;
        }
        if ((m_loadStatus == UpdateThreadStatus.FINISHED_SUCCESS) && (forceLoad == false)) {
            return false;
        }
        if (m_consentInformation.isConsentFormAvailable() == false) {
            return false;
        }
        // Clearing first makes ConsentFormIsLoaded report false until the new form arrives.
        m_consentForm = null;
        m_loadStatus = UpdateThreadStatus.RUNNING;
        UserMessagingPlatform.loadConsentForm(m_context,
                                              new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                                                  @Override
                                                  public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                                                      m_consentForm = consentForm;
                                                      m_loadStatus = UpdateThreadStatus.FINISHED_SUCCESS;
                                                      if (m_consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                                                          m_needShowConsent = true;
                                                          // Uses whatever activity the app reports as current;
                                                          // if that is null, ShowForm returns false and
                                                          // m_needShowConsent stays true.
                                                          ShowForm(FunPhotoEditorApp.GetCurrentActivity(), false, false);
                                                      } else {
                                                          m_needShowConsent = false;
                                                      }
                                                  }
                                              },
                                              new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                                                  @Override
                                                  public void onConsentFormLoadFailure(FormError formError) {
                                                      m_loadStatus = UpdateThreadStatus.FINISHED_FAILED;
                                                      Log.e(TAG, formError.getMessage());
                                                  }
                                              });
        return true;
    }

    /**
     * A user request opens the privacy options form and works without a loaded form; an automatic
     * show needs the loaded form. Returning true means the show was posted to the main thread, not
     * that the form is on screen.
     */
    public boolean ShowForm(final Activity activity, final boolean isUserRequest, final boolean resetIsVisibleFlag) {
        if (activity == null) {
            return false;
        }
        if ((m_consentForm == null) && (isUserRequest == false)) {
            return false;
        }
        m_needShowConsent = false;
        // The visibility flag is only set inside this posted task, so ConsentFormIsVisible can
        // still report false just after ShowForm returns true.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ConsentForm.OnConsentFormDismissedListener consentFormDismissedListener =
                        new ConsentForm.OnConsentFormDismissedListener() {
                            @Override
                            public void onConsentFormDismissed(FormError loadAndShowError) {
                                m_consentFormIsVisible = false;
                                // A null error marks a normal dismissal, the only case that sends
                                // the update event.
                                if (loadAndShowError == null) {
                                    SendUpdateConsentEvent();
                                } else {
                                    Log.e(TAG, loadAndShowError.getMessage());
                                }
                            }
                        };
                if (isUserRequest) {
                    UserMessagingPlatform.showPrivacyOptionsForm(activity, consentFormDismissedListener);
                } else {
                    m_consentForm.show(activity, consentFormDismissedListener);
                }
                m_consentFormIsVisible = true;
            }
        });
        return true;
    }

    public  boolean ConsentFormIsVisible() {
        return m_consentFormIsVisible;
    }

    private void SendUpdateConsentEvent() {
        if (m_consentInformation == null) {
            return;
        }
        m_consentInformation.getConsentStatus();
    }

    /**
     * True only when the SDK reports privacy options as REQUIRED; any other status, or no consent
     * information yet, gives false.
     */
    public boolean IsRequiredConsentButton() {  // кнопка открытия формы обязательна для показа
        if (m_consentInformation == null) {
            return false;
        }
        ConsentInformation.PrivacyOptionsRequirementStatus status = m_consentInformation.getPrivacyOptionsRequirementStatus();
        if (status == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            return true;
        }
        return false;
    }

}
