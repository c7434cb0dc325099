package com.lantenex.hikari.dynamic;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Runs a call of a method, or of a class, annotated with @TargetDataSource on the named data
 * source. The method's own annotation wins over its class's. A name that is not a cluster leaves
 * the call on the master.
 */
@Aspect
public class DynamicDataSourceAspect {

	@Around("@annotation(targetDataSource)")
	public Object aroundMethod(ProceedingJoinPoint point, TargetDataSource targetDataSource)
		throws Throwable {
		return proceedOn(point, targetDataSource.dataSourceName());
	}

	@Around("@within(targetDataSource) && !@annotation(com.lantenex.hikari.dynamic.TargetDataSource)")
	public Object aroundClass(ProceedingJoinPoint point, TargetDataSource targetDataSource)
		throws Throwable {
		return proceedOn(point, targetDataSource.dataSourceName());
	}

	private Object proceedOn(ProceedingJoinPoint point, String dataSourceName) throws Throwable {
		if (DynamicDataSourceContextHolder.dataSourceIds.contains(dataSourceName)) {
			DynamicDataSourceContextHolder.setDataSourceName(dataSourceName);
		}
		try {
			return point.proceed();
		} finally {
			DynamicDataSourceContextHolder.clearDataSourceName();
		}
	}

}
