/*
 * Stand-in for the GPU image-filter renderer (OpenGL rendering does not run here): it holds the
 * parameters that the effects set and draws nothing.
 */
package com.zentenia.gpuimage.filters;

import java.util.ArrayList;
import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {
	private final List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();

	public void addFilter(GPUImageFilter filter) {
		filters.add(filter);
	}

	public List<GPUImageFilter> getFilters() {
		return filters;
	}
}
