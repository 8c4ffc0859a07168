package com.norsaria.aman_android.main.order

// No-op callback for the permission result handling.
internal object OrderPermissionAction2 : () -> Unit
{
	// The body is empty, so calling this changes no state.
	override fun invoke()
	{
	}
}
