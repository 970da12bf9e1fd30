package de.sydevia.mobile.android.smslib.services.number;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.IServiceAction;

/**
 * Number service actions. toString() gives the full intent action that NumberVerificationService
 * compares incoming intents against.
 */
public enum NumberVerificationServiceAction implements INumberServiceAction {
  UNDEFINED(""),
  SUBMIT_NUMBER("NumberVerificationService.SUBMIT_NUMBER"),
  VERIFY_NUMBER("NumberVerificationService.VERIFY_NUMBER"),
  DELETE_NUMBER("NumberVerificationService.DELETE_NUMBER"),
  GET_NUMBERS("NumberVerificationService.GET_NUMBERS"),
  CHECK_NUMBER("NumberVerificationService.CHECK_NUMBER"),
  SET_DEFAULT_NUMBER("NumberVerificationService.SET_DEFAULT_NUMBER");

  private String action;

  private NumberVerificationServiceAction(String action) {
    this.action = action;
  }

  /**
   * Return the full action string.
   */
  @Override
  public String toString() {
    // The result is the application's intent action base followed by the name, so it changes with
    // ApplicationConstants.
    return ApplicationConstants.getInstance().getIntentActionBase() + action;
  }

  /**
   * Method needed for convenience.
   *
   * @param action action to be returned
   * @return the action enumeration
   */
  @Override
  public IServiceAction fromString(String action) {
    return create(action);
  }

  /**
   * Returns a {@link NumberVerificationServiceAction} from the string. If no action could be found enumeration {@link NumberVerificationServiceAction#UNDEFINED} is returned.
   *
   * @param enumString the string to return the enum value
   * @return the enum instance or {@link NumberVerificationServiceAction#UNDEFINED} if the string can not be found
   */
  static public NumberVerificationServiceAction create(String enumString) {
    // A null or unknown string returns UNDEFINED. The bare action base also maps to UNDEFINED,
    // because that value adds an empty name.
    NumberVerificationServiceAction returnedAction = NumberVerificationServiceAction.UNDEFINED;

    for (NumberVerificationServiceAction action : NumberVerificationServiceAction.values()) {
      if (action.toString().equals(enumString)) {
        returnedAction = action;
        break;
      }
    }

    return returnedAction;
  }
}
