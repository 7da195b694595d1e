/*
 * Torch control implemented by CameraTorch and LegacyTorch: switch the flash torch and check
 * whether it is available.
 */
package com.e1c.mobile;

public interface TorchController {
    void setTorch(boolean on);

    boolean isAvailable();
}
