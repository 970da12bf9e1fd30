/*
 * Abstract Android Service base that adds no fields or methods.
 */
package app.service;

import android.app.Service;

public abstract class BaseService extends Service {
}
