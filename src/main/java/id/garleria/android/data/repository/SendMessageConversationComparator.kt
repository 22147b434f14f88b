package id.garleria.android.data.repository
