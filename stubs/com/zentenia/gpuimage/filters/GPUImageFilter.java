/*
 * Stand-in for the GPU image-filter renderer (OpenGL rendering does not run here): it holds the
 * parameters that the effects set and draws nothing.
 */
package com.zentenia.gpuimage.filters;

public class GPUImageFilter {
}
