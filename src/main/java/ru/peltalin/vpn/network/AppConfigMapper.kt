/*
 * Copies the wire config DTO field by field into the domain RemoteConfig, renaming the snake_case
 * fields to camelCase.
 */
package ru.peltalin.vpn.network

import ru.peltalin.vpn.model.RemoteConfig

internal fun AppConfigDto.toDomain() = RemoteConfig(
    configVersion = config_version,
    minimumAppVersion = minimum_app_version,
    recommendedAppVersion = recommended_app_version,
    maintenanceMessage = maintenance_message,
    features = features,
)
