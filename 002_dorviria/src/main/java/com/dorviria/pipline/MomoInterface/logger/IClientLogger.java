package com.dorviria.pipline.MomoInterface.logger;

/**
 * The app's client logger, registered on the module register.
 */
public interface IClientLogger {
}
